/*
 * Finds devices by sending one UDP probe to a host on port 8611 and collecting replies on a
 * background thread for about three seconds. startSearch sets searching under this object's
 * monitor and starts a SearchThread. stopSearch only sets the volatile stopRequested flag, which
 * the thread and receiveResponse poll. For each complete reply, the thread reads an IPv4 and a MAC
 * address at fixed offsets, fetches the device text at that address through BjnpNameLookup, and
 * reports a PrinterCapabilities only when the text's MFG and CMD lists hold the expected values.
 * The finish status is 0 when the time runs out, 1 when a stop was requested, and 2 after an I/O
 * failure.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.search;

import android.support.annotation.NonNull;

import jp.co.fenrovex.bsd.ad.sdk.core.cache.CacheProvider;
import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrinterCapabilities;
import jp.co.fenrovex.bsd.ad.sdk.core.cache.ProtocolResolver;
import jp.co.fenrovex.bsd.ad.sdk.core.error.IntervalTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.error.Log2;
import jp.co.fenrovex.bsd.ad.sdk.core.error.NetworkUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public final class BjnpSearch implements Searcher {
    /**
     * The probe sent unchanged to the host.
     */
    private static final byte[] probePacket =
            {66, 74, 78, 80, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * The bytes that start a reply; receiveResponse searches buffer for them.
     */
    private static final byte[] responseHeader =
            {66, 74, 78, 80, -127, 1, 0, 0};
    /**
     * Reused by every receiveResponse call, which writes from offset 0 again.
     */
    private byte[] buffer = new byte[4096];
    // the reply found in buffer, from its header on
    private byte[] response;
    @NonNull
    private final String host;
    /**
     * Guarded by this object's monitor: set in startSearch and cleared by the thread before it
     * reports a finish.
     */
    private boolean searching;
    /**
     * Written by stopSearch's caller and read by the search thread without a lock.
     */
    private volatile boolean stopRequested = false;

    public BjnpSearch(@NonNull String host) {
        this.host = host;
    }

    /**
     * Joins datagrams in buffer until one reply with its whole declared length is held, then
     * returns the bytes received, or -1. It makes at most 10 receives, each bounded by the
     * socket's 200 ms timeout, with a 200 ms pause after each partial one. A stop request or a
     * full buffer also returns -1.
     */
    private int receiveResponse(DatagramSocket socket) throws IOException {
        int received = 0;
        for (int i = 0; i < 10; i++) {
            if (stopRequested || received >= this.buffer.length) {
                return -1;
            }
            // Each receive writes after the bytes already held, so pieces of one reply are joined.
            DatagramPacket packet = new DatagramPacket(this.buffer, received, this.buffer.length - received);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                // nothing arrived within the socket timeout
                return -1;
            }
            int len = packet.getLength();
            if (len <= 0) {
                return -1;
            } else {
                received += len;
                // The header search needs at least the 8 header bytes.
                if (received >= responseHeader.length) {
                    this.response = NetworkUtils.findPatternSuffix(responseHeader, this.buffer, responseHeader.length);
                    // Fewer than 16 bytes from the header on means the length field at bytes 12 to
                    // 15 is not there yet, and the call gives up instead of waiting.
                    if (this.response == null || this.response.length < 16) {
                        return -1;
                    }
                    // Big-endian body length; the reply's full size adds the 16-byte header.
                    int bodyLength = (this.response[12] & 255) * 16777216
                            + (this.response[13] & 255) * 65536
                            + (this.response[14] & 255) * 256
                            + (this.response[15] & 255);
                    int totalLength = bodyLength + 16;
                    // When response runs from the header to buffer's end, buffer.length minus
                    // response.length is the header's offset. So the left side counts bytes from
                    // the header on: with the header at 0 and a body of 48, the call returns once
                    // 64 bytes are held.
                    if (received - (this.buffer.length - this.response.length) >= totalLength) {
                        return received;
                    }
                }

                // Waits before receiving the rest of a partial reply.
                NetworkUtils.sleepQuietly(200);
            }
        }
        return -1;
    }

    /**
     * Synchronized like the writes to searching; MultiSearch reads it before starting.
     */
    public synchronized final boolean isSearching() {
        return searching;
    }

    @Override
    public final int startSearch(@NonNull SearchCallback callback) {
        synchronized (this) {
            if (searching) {
                return -1;
            }
            searching = true;
            stopRequested = false;
        }

        SearchThread searchThread = new SearchThread(callback);
        searchThread.start();
        return 0;
    }

    @Override
    public final int stopSearch() {
        stopRequested = true;
        return 0;
    }

    private final class SearchThread extends Thread {
        private final SearchCallback listener;

        SearchThread(SearchCallback callback) {
            this.listener = callback;
        }

        @Override
        public final void run() {
            DatagramSocket socket = null;
            byte[] ipBytes = new byte[4];
            byte[] macBytes = new byte[6];

            try {
                socket = new DatagramSocket();
                // Bounds each receive, so stop and time checks come around often.
                socket.setSoTimeout(200);
                DatagramPacket request = new DatagramPacket(probePacket, probePacket.length, InetAddress.getByName(host), 8611);
                socket.send(request);

                IntervalTimer timer = new IntervalTimer(3000);
                while (true) {
                    // The timer is checked first; when it has run out and a stop was requested
                    // too, the status is still 1.
                    if (timer.elapsedAndReset()) {
                        // Cleared before the listener runs, so isSearching already reads false
                        // inside the callback.
                        synchronized (BjnpSearch.this) {
                            searching = false;
                        }
                        // 1 when stopped by request, 0 when the search time ran out
                        listener.onSearchFinished(stopRequested ? 1 : 0);
                        return;
                    }

                    if (stopRequested) {
                        synchronized (BjnpSearch.this) {
                            searching = false;
                        }

                        listener.onSearchFinished(1);
                        return;
                    }

                    NetworkUtils.sleepQuietly(100);
                    // May block for up to 10 receives and pauses before the next check.
                    if (BjnpSearch.this.receiveResponse(socket) > 0) {
                        // The IPv4 address sits at reply bytes 28 to 31 and the MAC at 22 to 27;
                        // masking with 255 turns byte -64 into 192, so C0 A8 01 0A reads as
                        // 192.168.1.10.
                        System.arraycopy(BjnpSearch.this.response, 28, ipBytes, 0, 4);
                        System.arraycopy(BjnpSearch.this.response, 22, macBytes, 0, 6);
                        String ip = (ipBytes[0] & 255) + "." + (ipBytes[1] & 255) + "." + (ipBytes[2] & 255) + "." + (ipBytes[3] & 255);
                        String mac = NetworkUtils.byteToHex(macBytes[0]) + ":" + NetworkUtils.byteToHex(macBytes[1]) + ":" + NetworkUtils.byteToHex(macBytes[2]) + ":" + NetworkUtils.byteToHex(macBytes[3]) + ":" + NetworkUtils.byteToHex(macBytes[4]) + ":" + NetworkUtils.byteToHex(macBytes[5]);
                        if (ip != null && mac != null) {
                            PrinterCapabilities result = (PrinterCapabilities) CacheProvider.getCache();
                            result.ipAddress = ip;
                            result.setMacAddress(mac);
                            // A second exchange for each reply, blocking this loop for up to about
                            // six seconds: 100 ms plus five 1 s receives and 200 ms pauses.
                            String deviceId = BjnpNameLookup.lookupDeviceId(result.ipAddress);
                            if (deviceId != null && NetworkUtils.containsListValue(deviceId, "MFG", "Canon") && NetworkUtils.containsListValue(deviceId, "CMD", "IVEC")) {
                                result.deviceId = deviceId;
                                result.modelName = NetworkUtils.getParamValue(deviceId, "MDL");
                                result.displayName = result.modelName;
                                result.printerName = result.modelName;
                                result.statusFunction = ProtocolResolver.getStatusFunction(deviceId);
                                result.powerFunction = ProtocolResolver.getPowerFunction(deviceId);
                                result.jobFunction = ProtocolResolver.getJobFunction(deviceId);
                                result.deviceFunction = ProtocolResolver.getDeviceFunction(deviceId);
                                // the transport of status and capability requests
                                result.transportMode = result.deviceFunction;
                                listener.onSearchResult(result);
                                // Skips the log below and goes straight back to the timer and stop
                                // checks.
                                continue;
                            }
                        }
                    }
                    // Reached when no full reply came or the device was not accepted.
                    Log2.log("");
                }
            } catch (IOException ex) {
                Log2.log(ex.toString());
                synchronized (BjnpSearch.this) {
                    searching = false;
                }
                listener.onSearchFinished(stopRequested ? 1 : 2);
            } finally {
                // Runs on every exit, the returns inside the loop included.
                if (socket != null) {
                    socket.close();
                }
            }

        }
    }
}
