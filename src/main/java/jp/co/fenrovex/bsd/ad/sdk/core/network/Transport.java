package jp.co.fenrovex.bsd.ad.sdk.core.network;

/**
 * A connection to a printer that carries CLSS documents and page data.
 */
public interface Transport {
    /** 0 when open; -1 when the printer can't be reached yet (callers retry). */
    int open(String host);

    void close();

    /** One reply, or null when nothing came or the read failed. */
    byte[] read();

    /** The number of bytes taken, below 0 on error. */
    int write(byte[] data, int offset, int len);
}
