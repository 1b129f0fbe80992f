/*
 * Holds the UTF-8 charset for CLSS documents, under two names.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.charset;

import java.nio.charset.Charset;

public final class Charsets {
    public static final Charset UTF8 = Charset.forName("UTF-8");
    /** The charset of CLSS documents. */
    public static final Charset DEFAULT_CHARSET = UTF8;
}
