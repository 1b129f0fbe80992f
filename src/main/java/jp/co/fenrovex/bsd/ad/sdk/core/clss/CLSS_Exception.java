package jp.co.fenrovex.bsd.ad.sdk.core.clss;

/**
 * A CLSS document could not be built or read.
 */
public class CLSS_Exception extends Exception {
    public final int code;

    public CLSS_Exception() {
        this(null, 0);
    }

    public CLSS_Exception(String message) {
        this(message, 0);
    }

    public CLSS_Exception(String message, int code) {
        super(message);
        this.code = code;
    }
}
