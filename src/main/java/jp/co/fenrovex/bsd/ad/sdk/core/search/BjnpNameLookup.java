/*
 * Asks one host for its device text over UDP port 8611 and returns that text as an ASCII string,
 * or null when no usable reply comes. lookupDeviceId opens its own socket with a 1 s timeout,
 * sends the fixed request, waits 100 ms, then makes up to five receives, pausing 200 ms after each
 * one that fails. The first datagram that arrives ends the loop, whether or not its header
 * matches. BjnpSearch calls it once for each address that answers, then checks the returned text
 * for MFG, CMD and MDL values.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.search;

import jp.co.fenrovex.bsd.ad.sdk.core.error.Log2;
import jp.co.fenrovex.bsd.ad.sdk.core.error.NetworkUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class BjnpNameLookup {
    /**
     * The request lookupDeviceId sends unchanged.
     */
    private static final byte[] probeRequest = {66, 74, 78, 80, 1, 48, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0};
    /**
     * The bytes that start a reply; findPatternSuffix returns the received buffer from where they
     * are found.
     */
    private static final byte[] responseHeader = {66, 74, 78, 80, -127, 48, 0, 0};
    private static final byte[] nameQueryPacket = {66, 74, 78, 80, 2, 48, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0};
    private static final byte[] nameResponseHeader = {66, 74, 78, 80, -126, 48, 0, 0};
    private static final byte[] zeroPacket = {66, 74, 78, 80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] shortHeader = {66, 74, 78, 80, -128, 0, 0, 0};

    public static String lookupDeviceId(String host) {
        String result = null;
        if (host == null) {
            return null;
        }
        byte[] buffer = new byte[4096];
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(1000);
            DatagramPacket request = new DatagramPacket(probeRequest, probeRequest.length, InetAddress.getByName(host), 8611);
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.send(request);
            Thread.sleep(100L);
            // i grows only in the catch, so each failed receive, a timeout included, uses one of
            // the five tries; a received datagram leaves through the break instead.
            for (int i = 0; i < 5; ) {
                try {
                    socket.receive(response);
                    // The packet was built on buffer, so this reads the same array, with the reply
                    // at its start.
                    buffer = response.getData();
                    byte[] suffix = NetworkUtils.findPatternSuffix(responseHeader, buffer, responseHeader.length);
                    if (suffix != null) {
                        // Big-endian 32-bit length from bytes 12 to 15 of the reply: bytes 0, 0,
                        // 1, 4 give 260. A first byte of 128 or more overflows to a negative
                        // value, which the check below rejects.
                        int length = (suffix[12] & 255) * 16777216
                                + (suffix[13] & 255) * 65536
                                + (suffix[14] & 255) * 256
                                + (suffix[15] & 255);
                        // The text must fit in what was received and be at most 1024 bytes: a
                        // length of 260 copies 258 bytes starting at offset 18.
                        if (length >= 2 && length <= suffix.length - 16 && length <= 1024) {
                            // the text follows the 16-byte header and two more bytes
                            length -= 2;
                            byte[] text = new byte[length];
                            System.arraycopy(suffix, 18, text, 0, length);
                            result = new String(text, 0, length, "US-ASCII");
                        }
                    }
                    // Any received datagram ends the loop, even one without the expected header,
                    // which leaves result null.
                    break;
                } catch (IOException ignore) {
                    NetworkUtils.sleepQuietly(200);
                    i++;
                }
            }
        } catch (IOException | InterruptedException ex) {
            // A failure to open the socket, resolve the host or send, or an interrupted sleep,
            // leaves result null.
            Log2.log("");
        }

        // Closed on every path where the socket was created, including after the catch.
        if (socket != null) {
            socket.close();
        }
        return result;
    }
}
