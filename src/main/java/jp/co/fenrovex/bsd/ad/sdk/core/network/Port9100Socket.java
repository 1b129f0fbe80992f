/*
 * Sends print data to a printer over a raw TCP connection on port 9100. open connects with a
 * three-second timeout and keeps the socket and its output stream, write sends bytes through that
 * stream, and close drops both so open can run again.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The printer's raw print port, TCP 9100: commands and page data go in, nothing comes back.
 */
public class Port9100Socket implements Transport {
    private Socket socket;
    private OutputStream output;

    @Override
    public int open(String host) {
        if (socket != null) {
            // While a socket is held, open gives -2 and leaves the connection as it is.
            return -2;
        }
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, 9100), 3000);
            output = socket.getOutputStream();
            return 0;
        } catch (IOException e) {
            // Clearing the fields after a failed connect lets a retried open proceed.
            close();
            return -1;
        }
    }

    @Override
    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        // The fields are cleared even if closing throws, so the next open is not refused with -2.
        socket = null;
        output = null;
    }

    /** The port answers nothing. */
    @Override
    public byte[] read() {
        return null;
    }

    @Override
    public int write(byte[] data, int offset, int len) {
        if (output == null) {
            return -1;
        }
        try {
            output.write(data, offset, len);
            // Each write is flushed at once; it gives -1 once closed or on an I/O error.
            output.flush();
            return len;
        } catch (IOException e) {
            return -1;
        }
    }
}
