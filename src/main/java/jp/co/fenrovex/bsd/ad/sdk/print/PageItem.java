package jp.co.fenrovex.bsd.ad.sdk.print;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.CipherInputStream;

/**
 * One page of a job: the content or file Uri of its JPEG, or "" for a blank page.
 */
public final class PageItem {
    /** Decrypts a page whose file is stored encrypted. */
    public interface Source {
        CipherInputStream openStream() throws IOException;
    }

    public final String uri;
    /** Pages are ready when they are listed; the job waits for a page that is not. */
    public final AtomicBoolean ready = new AtomicBoolean(true);
    /** The decrypting source of an encrypted page, else null. */
    public Source source;

    public PageItem(String uri) {
        this.uri = uri;
    }

    public boolean isEncrypted() {
        return source != null;
    }
}
