/*
 * Talks to a network device on port 8611 over UDP and TCP. open runs a UDP discovery exchange to
 * obtain a 16-bit session id, then opens a TCP socket and sends a job request; read, write and
 * startScan then exchange framed packets on that socket, and close shuts the socket and sends a
 * UDP disconnect. Every request is built by copying a fixed header template into the shared
 * sendBuffer and patching in the version byte, a sequence number from nextSequence and the session
 * id, while readResponse gathers TCP bytes until a whole header-plus-body frame is buffered. read,
 * write and startScan return a failure value unless open has succeeded and close has not been
 * called since, and all calls share the same buffers and sequence counter.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import jp.co.fenrovex.bsd.ad.sdk.core.error.IntervalTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.error.Log2;
import jp.co.fenrovex.bsd.ad.sdk.core.error.NetworkUtils;

public final class BjnpClient implements Transport
{
    // 送信ヘッダ
    private static final byte[] clientPrefix = {
        0x0000, 0x0061, 0x0000, 0x006E, 0x0000, 0x0064, 0x0000, 0x0072,
        0x0000, 0x006F, 0x0000, 0x0069, 0x0000, 0x0064, 0x0000, 0x0020,
    };
    /**
     * Copied by discover to offset 88, that is 24 + 64, in both protocol versions.
     */
    private static final byte[] userClientTag = {
        0x0000, 0x0061, 0x0000, 0x006E, 0x0000, 0x0064, 0x0000, 0x0072,
        0x0000, 0x006F, 0x0000, 0x0069, 0x0000, 0x0064, 0x0000, 0x0020,
        0x0000, 0x0075, 0x0000, 0x0073, 0x0000, 0x0065, 0x0000, 0x0072,
    };
    /**
     * Third block for version 1 discovery, copied to offset 152 (24 + 64 + 64); at 32 bytes it
     * ends at 184, inside the 408 bytes sent.
     */
    private static final byte[] documentClientTag = {
        0x0000, 0x0061, 0x0000, 0x006E, 0x0000, 0x0064, 0x0000, 0x0072,
        0x0000, 0x006F, 0x0000, 0x0069, 0x0000, 0x0064, 0x0000, 0x0020,
        0x0000, 0x0064, 0x0000, 0x006F, 0x0000, 0x0063, 0x0000, 0x0075,
        0x0000, 0x006D, 0x0000, 0x0065, 0x0000, 0x006E, 0x0000, 0x0074,
    };
    /**
     * Version 2 counterpart of documentClientTag, placed at the same offset 152.
     */
    private static final byte[] scannerClientTag = {
        0x0000, 0x0061, 0x0000, 0x006E, 0x0000, 0x0064, 0x0000, 0x0072,
        0x0000, 0x006F, 0x0000, 0x0069, 0x0000, 0x0064, 0x0000, 0x0020,
        0x0000, 0x0073, 0x0000, 0x0063, 0x0000, 0x0061, 0x0000, 0x006E,
        0x0000, 0x006E, 0x0000, 0x0065, 0x0000, 0x0072, 0x0000, 0x0000,
    };
    /**
     * 24-byte discovery header; discover overwrites bytes 4 and 5 with the version and command
     * byte, 8-9 with the sequence and, when packetCounter is positive, 16-23 with the two
     * counters.
     */
    private static final byte[] requestHeader = {
        0x42, 0x4A, 0x4E, 0x50, 0x01, 0x10, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, (byte) 0x88,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    /**
     * 16-byte UDP disconnect template; sendDisconnect fills in the sequence at bytes 8-9 and the
     * session id at bytes 10-11.
     */
    private static final byte[] disconnectHeader = {
            0x42, 0x4A, 0x4E, 0x50, 0x01, 0x11, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    /**
     * 16-byte header placed before each data chunk in write; bytes 12-15 receive the chunk length
     * as a big-endian int.
     */
    private static final byte[] writeHeader = {
            0x42, 0x4A, 0x4E, 0x50, 0x01, 0x21, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    /**
     * 8-byte prefixes that write looks for in the TCP reply, chosen by protocolVersion; the
     * acknowledged byte count is read 16 bytes past the match.
     */
    private static final byte[] writeReplyV1 = {
            0x42, 0x4A, 0x4E, 0x50, (byte) 0x81, 0x21, 0x00, 0x00
    };
    private static final byte[] writeReplyV2 = {
            0x42, 0x4A, 0x4E, 0x50, (byte) 0x82, 0x21, 0x00, 0x00
    };
    /**
     * 16-byte read request; bytes 12-15 stay zero, so the request carries no body.
     */
    private static final byte[] readHeader = {
            0x42, 0x4A, 0x4E, 0x50, 0x01, 0x20, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    /**
     * The first four bytes of every template; readResponse uses them alone to find where a frame
     * starts in the stream.
     */
    private static final byte[] magic = {
        0x42, 0x4A, 0x4E, 0x50
    };
    /**
     * Prefixes read() matches in its reply; the body length then comes from bytes 12-15 counted
     * from the match.
     */
    private static final byte[] readReplyV1 = {
            0x42, 0x4A, 0x4E, 0x50, (byte) 0x81, 0x20, 0x00, 0x00
    };
    private static final byte[] readReplyV2 = {
            0x42, 0x4A, 0x4E, 0x50, (byte) 0x82, 0x20, 0x00, 0x00
    };
    /**
     * Header that startScan sends with no body.
     */
    private static final byte[] scanStartHeader = {
        0x42, 0x4A, 0x4E, 0x50, 0x01, 0x31, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    /**
     * Prefix startScan requires in its reply; there is no version 2 variant, so these bytes are
     * matched in either version.
     */
    private static final byte[] scanReplyV1 = {
            0x42, 0x4A, 0x4E, 0x50, (byte) 0x81, 0x31, 0x00, 0x00,
    };
    /**
     * 20-byte job request templates: bytes 12-15 state a body length of 4, and bytes 16-19 hold
     * the job type, which sendJobRequest overwrites.
     */
    private static final byte[] jobHeaderV2 = {
            0x42, 0x4A, 0x4E, 0x50, 0x02, 0x14, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04,
            0x00, 0x00, 0x00, 0x1E
    };
    private static final byte[] jobHeaderV1 = {
            0x42, 0x4A, 0x4E, 0x50, 0x01, 0x14, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04,
            0x00, 0x00, 0x00, 0x1E
    };
    /**
     * Prefix sendJobRequest requires in its reply whatever protocolVersion is.
     */
    private static final byte[] jobReplyV1 = {
            0x42, 0x4A, 0x4E, 0x50, (byte) 0x82, 0x14, 0x00, 0x00
    };
    private static final byte[] statusHeaderV2 = {
            0x42, 0x4A, 0x4E, 0x50, 0x02, 0x13, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    private static final byte[] statusReplyV1 = {
            0x42, 0x4A, 0x4E, 0x50, (byte) 0x82, 0x13, 0x00, 0x00
    };

    // コネクションシーケンス
    private int sequence                = 1;

    /**
     * The socket and its two streams are set together in connect and cleared together in close;
     * every public operation checks all three plus sessionId before touching the wire.
     */
    private Socket socket               = null;
    private DataInputStream input       = null;
    private DataOutputStream output     = null;
    /**
     * 16-bit id taken from the discovery reply; 0 means no session, which is also what discover
     * returns on any failure.
     */
    private int sessionId               = 0;
    /**
     * Kept so close can address the UDP disconnect; close skips the disconnect when either is
     * unset.
     */
    private String host                 = null;
    private int port                    = 0;
    /**
     * Carried between discovery attempts: a failed reply increments packetCounter and stores the
     * reply's bytes 16-19 in byteCounter, the next discovery echoes both in header bytes 16-23,
     * and a successful one resets both to zero.
     */
    private long packetCounter          = 0;
    private long byteCounter            = 0;
    /**
     * Selects the version byte at offset 4, the TCP read timeout, the job type and which reply
     * prefixes are matched; it is fixed at 1 here.
     */
    private final int protocolVersion   = 1;
    /**
     * Only UDP replies land here; TCP responses are collected in readResponse's own arrays.
     */
    private byte[] receiveBuffer;
    /**
     * Every request is assembled in this one buffer, so calls on one instance must not overlap;
     * 24768 bytes hold the 408-byte discovery datagram and a 16-byte header plus a 4096-byte write
     * chunk.
     */
    private byte[] sendBuffer;

    /**
     * コンストラクタ
     */
    public BjnpClient()
    {
        this.receiveBuffer      = new byte[24768];
        this.sendBuffer         = new byte[24768];
        this.socket             = null;
        this.input              = null;
        this.output             = null;
        this.sessionId          = 0;
        this.host               = null;
        // The constructor presets 8611 while close resets port to 0; connect sets it back to 8611
        // before use.
        this.port               = 8611;
    }

    /**
     * BJNP通信接続
     *
     * @param hostname	接続IPアドレス
     * @return 結果
     */
    private int connect(final String hostname)
    {
        // Returns 0 on success, -2 for a null host or an already open connection, -1 when
        // discovery yields no session id and -3 when TCP setup throws; do/while(false) lets each
        // check break to the single return.
        int ret = 0;
        boolean success = true;

        do {
            if (hostname == null) {
                Log2.log("");
                ret = -2;
                break;
            }
            else if (this.socket != null || this.input != null || this.output != null) {
                Log2.log("");
                ret = -2;
                break;
            }

            // host and port are set before discovery so a later close can send the disconnect, and
            // are cleared again if discovery fails.
            this.host           = hostname;
            this.port           = 8611;
            this.sessionId      = discover(hostname, 8611);
            if (this.sessionId == 0) {
                this.host       = null;
                this.port       = 0;
                ret = -1;
                break;
            }
            // Pause 200 ms between the UDP exchange and opening the TCP connection on the same
            // port.
            NetworkUtils.sleepQuietly(200);

            try {
                this.socket                     = new Socket();
                InetSocketAddress remoteAddr    = new InetSocketAddress(this.host, this.port);

                // 3-second connect timeout; the read timeout set next bounds each blocking read in
                // readResponse, which keeps polling after timeouts until its IntervalTimer
                // elapses.
                this.socket.connect(remoteAddr, 3000);
                if (this.protocolVersion == 1) {
                    this.socket.setSoTimeout(1000);
                } else {
                    this.socket.setSoTimeout(40000);
                }
                this.socket.setTcpNoDelay(true);

                this.input          = new DataInputStream(this.socket.getInputStream());
                this.output         = new DataOutputStream(this.socket.getOutputStream());

                // Wait socket ready
                NetworkUtils.sleepQuietly(200);

                // The job request result does not affect the connection result
                if (this.protocolVersion == 1) {
                    // Job type 80 for version 1 and 30 for version 2, each sent as a big-endian
                    // int in bytes 16-19.
                    sendJobRequest(80);
                } else {
                    sendJobRequest(30);
                }

            } catch (IOException e) {
                Log2.log(e.toString());
                success = false;
            }

            if (!success) {
                // close releases the socket and, because sessionId is already set, also sends the
                // UDP disconnect before clearing state.
                this.close();
            }

            ret = success ? 0 : -3;
        } while (false);

        return ret;
    }

    /**
     * BJNPデバイス検索
     *
     * @param hostname	接続IPアドレス
     * @param port		接続ポート
     * @return セッションID
     */
    private int discover(String hostname, int port)
    {
        // Returns the session id from a reply with matching sequence and zero error code, or 0 on
        // a send failure, no reply within 10 receive attempts, a different sequence or a nonzero
        // error.
        int ret = 0;
        do {
            System.arraycopy(requestHeader, 0, sendBuffer, 0, requestHeader.length);
            long seqNum = nextSequence();
            // The sequence goes out big-endian in two bytes: 0x1234 gives byte 8 = 0x12 and byte 9
            // = 0x34; it fits because nextSequence wraps at 0xFFFF.
            sendBuffer[8] = (byte)((seqNum & 0xff00) >>> 8);
            sendBuffer[9] = (byte)(seqNum & 0x00ff);

            if (this.protocolVersion == 2) {
                sendBuffer[4] = 2;
                sendBuffer[5] = 0x10;
                System.arraycopy(clientPrefix, 0, sendBuffer, requestHeader.length, clientPrefix.length);
                System.arraycopy(userClientTag, 0, sendBuffer, requestHeader.length + 64, userClientTag.length);
                System.arraycopy(scannerClientTag, 0, sendBuffer, requestHeader.length + 64 + 64, scannerClientTag.length);
            } else {
                sendBuffer[4] = 1;
                sendBuffer[5] = 0x10;
                System.arraycopy(clientPrefix, 0, sendBuffer, requestHeader.length, clientPrefix.length);
                System.arraycopy(userClientTag, 0, sendBuffer, requestHeader.length + 64, userClientTag.length);
                System.arraycopy(documentClientTag, 0, sendBuffer, requestHeader.length + 64 + 64, documentClientTag.length);
            }

            // packetCounter is positive only after a failed attempt; then bytes 16-19 carry it and
            // bytes 20-23 carry byteCounter, each as four big-endian bytes, so packetCounter 1
            // becomes 00 00 00 01.
            if (this.packetCounter > 0) {
                sendBuffer[16] = (byte)((this.packetCounter & 0xFF000000L) >>> 24);
                sendBuffer[17] = (byte)((this.packetCounter & 0x00FF0000L) >>> 16);
                sendBuffer[18] = (byte)((this.packetCounter & 0x0000FF00L) >>> 8);
                sendBuffer[19] = (byte)(this.packetCounter & 0x000000FFL);
                sendBuffer[20] = (byte)((this.byteCounter & 0xFF000000L) >>> 24);
                sendBuffer[21] = (byte)((this.byteCounter & 0x00FF0000L) >>> 16);
                sendBuffer[22] = (byte)((this.byteCounter & 0x0000FF00L) >>> 8);
                sendBuffer[23] = (byte)(this.byteCounter & 0x000000FFL);
            }

            DatagramSocket serviceSocket = null;

            // Send
            try {
                serviceSocket = new DatagramSocket();
                serviceSocket.setSoTimeout(1000);
                InetAddress ia = InetAddress.getByName(hostname);
                // Sends a fixed 408 bytes, covering the 24-byte header and the three blocks at
                // offsets 24, 88 and 152.
                DatagramPacket sp = new DatagramPacket(sendBuffer, 408, ia, port);
                serviceSocket.send(sp);
            } catch (IOException e) {
                Log2.log(e.toString());
                if (null != serviceSocket) {
                    serviceSocket.close();
                }
                break;
            }

            // Recv
            boolean success = false;
            NetworkUtils.sleepQuietly(200);

            DatagramPacket rp = new DatagramPacket(receiveBuffer, receiveBuffer.length);
            // Up to 10 receive attempts, each bounded by the 1-second socket timeout and followed
            // by a 200 ms pause on failure, so the wait can last about 12 seconds.
            for (int retry = 0; retry < 10; retry++) {
                try {
                    serviceSocket.receive(rp);
                    success = true;
                    break;
                } catch (IOException e) {
                    Log2.log(e.toString());
                    // Sleep 200ms.
                    NetworkUtils.sleepQuietly(200);
                }
            }

            // Closed on both paths; a received reply is already in receiveBuffer.
            serviceSocket.close();

            if (!success) {
                Log2.log("");
                break;
            }

            // Error code from bytes 6-7 and echoed sequence from bytes 8-9, both big-endian: bytes
            // 0x85 0x02 give 133 * 256 + 2 = 34050.
            int errorCode       = ((receiveBuffer[6] & 0xFF) * 256) + (receiveBuffer[7] & 0xFF);
            int res_seq         = ((receiveBuffer[8] & 0xFF) * 256) + (receiveBuffer[9] & 0xFF);

            String message = "";
            // A reply whose sequence differs leaves ret at 0 and logs an empty message.
            if (res_seq == (int)seqNum) {
                if (errorCode != 0) {
                    packetCounter += 1;
                    byteCounter = ((receiveBuffer[16] & 0xff) * 16777216) + ((receiveBuffer[17] & 0xff) * 65536) +
                        ((receiveBuffer[18] & 0xff) * 256) + (receiveBuffer[19] & 0xff);
                    // Codes 34050 and 34049 are logged as an empty message, any other nonzero code
                    // as its number.
                    if (errorCode != 34050 && errorCode != 34049) {
                        message = String.valueOf(errorCode);
                    }
                }
                else {
                    // Session id from bytes 10-11, big-endian.
                    ret = ((receiveBuffer[10] & 0xFF) * 256) + (receiveBuffer[11] & 0xFF);
                    packetCounter = 0;
                    byteCounter = 0;
                    break;
                }
            }

            Log2.log(message);
        } while (false);

        return ret;
    }

    /**
     * BJNP作成ジョブ要求
     *
     * @param jobType        ジョブタイプ
     * @return 結果
     */
    private boolean sendJobRequest(int jobType)
    {
        // Returns false without sending unless a socket, both streams and a session id exist.
        if (socket == null || input == null || output == null || sessionId == 0) {
            return false;
        }

        boolean ret = true;

        try
        {
            if (protocolVersion == 2) {
                System.arraycopy(jobHeaderV2, 0, sendBuffer, 0, jobHeaderV2.length);
            } else {
                System.arraycopy(jobHeaderV1, 0, sendBuffer, 0, jobHeaderV1.length);
            }

            long seqNum = nextSequence();
            sendBuffer[8]	= (byte)((seqNum & 0xff00) >>> 8);
            sendBuffer[9]	= (byte)(seqNum & 0x00ff);

            sendBuffer[10]	= (byte)((sessionId & 0xff00) >>> 8);
            sendBuffer[11]	= (byte)(sessionId & 0x00ff);

            // jobType is written big-endian: 80 becomes 00 00 00 50 in bytes 16-19.
            sendBuffer[16]	= (byte)((jobType & 0xFF000000) >>> 24);
            sendBuffer[17]	= (byte)((jobType & 0x00FF0000) >>> 16);
            sendBuffer[18]	= (byte)((jobType & 0x0000FF00) >>> 8);
            sendBuffer[19]	= (byte)(jobType & 0x000000FF);

            // Both job templates are 20 bytes, so the V2 length sends the whole header in either
            // version.
            output.write(sendBuffer, 0, jobHeaderV2.length);
            output.flush();

            // Send Job Request
            NetworkUtils.sleepQuietly(10);

            // A missing or unmatched reply is turned into an IOException so the single catch
            // yields false.
            byte[] responseBuffer = readResponse(input);
            if (responseBuffer == null) {
                throw new IOException();
            }

            byte[] pOffset = NetworkUtils.findPatternSuffix(jobReplyV1, responseBuffer, jobReplyV1.length);
            if (pOffset == null) {
                throw new IOException();
            }

        } catch (IOException e) {
            ret = false;
        }

        return ret;
    }

    /**
     * BJNP切断
     *
     * @param hostname	接続IPアドレス
     * @param port		接続ポート
     * @param sessionID セッションID
     * @return 結果
     */
    private boolean sendDisconnect(String hostname, int port, int sessionID)
    {
        // Goes over UDP rather than the TCP socket, so it still works after close has shut the
        // socket.
        System.arraycopy(disconnectHeader, 0, sendBuffer, 0, disconnectHeader.length);

        long seqNum = nextSequence();
        sendBuffer[8] = (byte)((seqNum & 0xff00) >>> 8);
        sendBuffer[9] = (byte)(seqNum & 0x00ff);

        sendBuffer[10] = (byte)((sessionID & 0xff00) >>> 8);
        sendBuffer[11] = (byte)(sessionID & 0x00ff);

        if (this.protocolVersion == 2) {
            sendBuffer[4] = 2;
            sendBuffer[5] = 0x11;
        } else {
            sendBuffer[4] = 1;
            sendBuffer[5] = 0x11;
        }

        DatagramSocket serviceSocket = null;

        // Send
        try {
            serviceSocket = new DatagramSocket();
            serviceSocket.setSoTimeout(1000);
            InetAddress ia = InetAddress.getByName(hostname);
            // Only the 16-byte header is sent.
            DatagramPacket sp = new DatagramPacket(sendBuffer, disconnectHeader.length, ia, port);
            serviceSocket.send(sp);
        } catch (IOException e) {
            if (serviceSocket != null) { serviceSocket.close(); }
            return false;
        }

        // Recv
        boolean success = false;
        NetworkUtils.sleepQuietly(200);

        DatagramPacket rp = new DatagramPacket(receiveBuffer, receiveBuffer.length);
        // Same receive loop as discover: 10 tries of up to 1 second each, with 200 ms pauses.
        for (int retry = 0; retry < 10; retry++) {
            try {
                serviceSocket.receive(rp);
                success = true;
                break;
            } catch (IOException e) {
                Log2.log(e.toString());
                // Sleep 200ms.
                NetworkUtils.sleepQuietly(200);
            }
        }

        serviceSocket.close();

        if (!success) {
            Log2.log("");
            return false;
        }

        int errorCode = ((receiveBuffer[6] & 0xFF) * 256) + (receiveBuffer[7] & 0xFF);
        int res_seq = ((receiveBuffer[8] & 0xFF) * 256) + (receiveBuffer[9] & 0xFF);
        // A nonzero error code with matching sequence is only logged and true is still returned,
        // so false means only a send failure or no reply.
        if (res_seq == (int)seqNum && errorCode != 0) {
            if (errorCode == 34050 || errorCode == 34049) {
                Log2.log("");
            } else {
                Log2.log(String.valueOf(errorCode));
            }
        }

        return true;
    }

    /**
     * BJNPレスポンス読み込み
     *
     * @param	sock	入力ストリーム
     * @return	受信バッファ
     */
    private static byte[] readResponse(DataInputStream sock)
    {
        // Blocks until one whole frame is buffered: first enough bytes to read a header, then the
        // 16-byte header plus the body length it states; returns null when the IntervalTimer
        // elapses or a non-timeout IOException occurs.
        final int BufferSize = 2048;
        byte[] buf = new byte[BufferSize];

        IntervalTimer t = new IntervalTimer();

        byte[] ret = null;
        for (;;) {
            // リトライチェック
            if (t.elapsedAndReset()) {
                return null;
            }

            int received = 0;
            try {
                // A SocketTimeoutException leaves received at 0, so nothing is appended and the
                // loop polls again until the timer elapses.
                received = sock.read(buf);
            } catch (SocketTimeoutException e) {
                // nothing
            } catch (IOException e) {
                return null;
            }

            ret = NetworkUtils.appendBytes(ret, buf, received);
            // Fewer than 16 bytes cannot hold a header, so reading continues.
            if (ret == null || ret.length < 16) {
                continue;
            }
            // a header found after the start must have its 16 bytes before its size is read
            byte[] found = NetworkUtils.findPatternSuffix(magic, ret, magic.length);
            if (found != null && found.length < 16) {
                continue;
            }

            break;
        }

        // Check MAGIC CODE
        byte[] patOffset = NetworkUtils.findPatternSuffix(magic, ret, magic.length);
        if (patOffset == null) {
            return null;
        }

        // Body size is bytes 12-15 of the header, big-endian: 00 00 01 00 means 256, so reading
        // goes on until the frame holds 272 bytes.
        int bodySize = ((patOffset[12] & 0xFF) * 16777216) + ((patOffset[13] & 0xFF) * 65536) + ((patOffset[14] & 0xFF) * 256) + (patOffset[15] & 0xFF);
        // Bytes before the matched header are dropped; the frame starts at the magic bytes.
        byte[] packet = patOffset;

        while (packet.length < bodySize + 16) {
            // リトライチェック
            if (t.elapsedAndReset()) {
                return null;
            }

            int read = 0;
            try {
                read = sock.read(buf);
            } catch (SocketTimeoutException e) {
                //nothing
            } catch (IOException e) {
                return null;
            }

            packet = NetworkUtils.appendBytes(packet, buf, read);
            if (packet == null) {
                return null;
            }
        }

        // The array can hold bytes beyond the frame if more arrived in the same read.
        return packet;
    }

    /**
     * BJNPシーケンス番号発行
     *
     * @return	次回シーケンス番号
     */
    private int nextSequence()
    {
        // Keeps the value in 1..65535 so it fits two bytes: starting from 1 the first call returns
        // 2, and 65535 wraps to 1, skipping 0.
        this.sequence++;
        if ( this.sequence <= 0 || 0xFFFF < this.sequence ) {
            this.sequence = 1;
        }

        return sequence;
    }

    /**
     * スキャン開始要求
     *
     * @return true 成功
     */
    public final boolean startScan()
    {
        if (this.socket == null || this.input == null || this.output == null || this.sessionId == 0) {
            return false;
        }

        // The sequence advances here and again below, so the number sent is two past the one the
        // previous request used.
        nextSequence();

        // Start Scan
        boolean ret = true;
        try
        {
            System.arraycopy(scanStartHeader, 0, sendBuffer, 0, scanStartHeader.length);
            long seqNum = nextSequence();
            sendBuffer[8] = (byte)((seqNum & 0xff00) >>> 8);
            sendBuffer[9] = (byte)(seqNum & 0x00ff);

            sendBuffer[10] = (byte)((sessionId & 0xff00) >>> 8);
            sendBuffer[11] = (byte)(sessionId & 0x00ff);

            // Only the 16-byte header is sent; its bytes 12-15 state an empty body.
            output.write(sendBuffer, 0, scanStartHeader.length);
            output.flush();

            // Send Scan Request
            NetworkUtils.sleepQuietly(10);

            byte[] responseBuffer = readResponse(input);
            if (responseBuffer == null) {
                throw new IOException();
            }

            byte[] pOffset = NetworkUtils.findPatternSuffix(scanReplyV1, responseBuffer, scanReplyV1.length);
            if (pOffset == null) {
                throw new IOException();
            }

        } catch (IOException e) {
            ret = false;
        }

        return ret;
    }

    /**
     * コネクション閉じる
     */
    @Override
    public final void close()
    {
        // The TCP socket is closed first and its IOException ignored, so the UDP disconnect and
        // the field reset always run.
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException e) {
        }

        // A disconnect is sent only while a session exists, and host and port must be set to
        // address it.
        if (sessionId != 0 && host != null && port != 0) {
            if (sendDisconnect(host, port, sessionId) == false) {
                Log2.log("");
            }
        }

        // Clearing the socket and streams lets connect accept a new open, since it rejects any
        // leftover socket or stream.
        this.socket           = null;
        this.input            = null;
        this.output           = null;
        this.sessionId        = 0;
        this.host             = null;
        this.port             = 0;
    }

    /**
     * コネクション開く
     *
     * @param host	接続IPアドレス
     * @return 結果
     */
    @Override
    public final int open(final String host)
    {
        // Passes through connect's result codes unchanged.
        return connect(host);
    }

    /**
     * リード
     *
     * @return	応答データ
     */
    @Override
    public final byte[] read()
    {
        // Returns the response body, or null when not connected or on any failure; every
        // IOException is swallowed.
        if (socket == null || input == null || output == null || sessionId == 0) {
            return null;
        }

        byte[] response = null;

        try
        {
            System.arraycopy(readHeader, 0, sendBuffer, 0, readHeader.length);
            long seqNum = nextSequence();
            sendBuffer[8] = (byte)((seqNum & 0xff00) >>> 8);
            sendBuffer[9] = (byte)(seqNum & 0x00ff);

            sendBuffer[10] = (byte)((sessionId & 0xff00) >>> 8);
            sendBuffer[11] = (byte)(sessionId & 0x00ff);

            // Bytes 4 and 5 are rewritten with the version and the read command byte on every
            // call.
            if (protocolVersion == 2) {
                sendBuffer[4] = 2;
                sendBuffer[5] = 0x20;
            } else {
                sendBuffer[4] = 1;
                sendBuffer[5] = 0x20;
            }

            output.write(sendBuffer, 0, readHeader.length);
            output.flush();

            // Send Read
            NetworkUtils.sleepQuietly(10);

            byte[] responseBuffer = readResponse(input);
            if (responseBuffer == null) {
                throw new IOException();
            }

            // A frame shorter than a header cannot carry a body size.
            if (responseBuffer.length < 16) {
                throw new IOException();
            }

            byte[] pOffset;
            if (this.protocolVersion == 2) {
                pOffset = NetworkUtils.findPatternSuffix(readReplyV2, responseBuffer, readReplyV2.length);
                if (pOffset == null) {
                    throw new IOException();
                }
            } else {
                pOffset = NetworkUtils.findPatternSuffix(readReplyV1, responseBuffer, readReplyV1.length);
                if (pOffset == null) {
                    throw new IOException();
                }
            }

            if (pOffset.length < 16) {
                throw new IOException();
            }

            // Body size from bytes 12-15 after the matched prefix, big-endian; it must be positive
            // and fit after the 16-byte header, so a size of 100 needs at least 116 bytes from the
            // match.
            int size = ((pOffset[12] & 0xFF) * 16777216) + ((pOffset[13] & 0xFF) * 65536) + ((pOffset[14] & 0xFF) * 256) + (pOffset[15] & 0xFF);
            if (size <= 0 || size > pOffset.length - 16) {
                throw new IOException();
            }

            // Copies exactly size bytes, dropping anything after the body.
            byte[] body = new byte[size];
            System.arraycopy(pOffset, 16, body, 0, size);
            response = body;

        } catch (IOException e) {
        }

        return response;
    }

    /**
     * ライト
     *
     * @param data	送信データ
     * @param offset	オフセット
     * @param len	送信データ長
     * @return 送信データ長
     */
    @Override
    public final int write(byte[] data, int offset, int len)
    {
        // Returns -1 when not connected, for null data or a non-positive length, or on an
        // IOException other than a timeout; otherwise the number of bytes the device acknowledged.
        if (socket == null || input == null || output == null || sessionId == 0) {
            return -1;
        }

        if (data == null || len <= 0) {
            return -1;
        }

        // At most 4096 bytes go out per call: for len 10000, cmdSize is 4096 and the loop ends
        // once 4096 bytes are acknowledged, so 4096 is returned.
        final int MaxSendSize = 4 * 1024;
        int leftSize = len;

        int cmdSize = (leftSize > MaxSendSize) ? MaxSendSize: leftSize;
        int sentSize = 0;

        IntervalTimer t = new IntervalTimer();

        try
        {
            while (leftSize > 0)
            {
                // リトライチェック
                if (t.elapsedAndReset()) {
                    // When the IntervalTimer elapses the loop stops and the bytes acknowledged so
                    // far are returned.
                    break;
                }

                // The header is rebuilt on every pass because sendBuffer is reused, and each pass
                // takes a fresh sequence number.
                System.arraycopy(writeHeader, 0, sendBuffer, 0, writeHeader.length);
                if (protocolVersion == 2) {
                    sendBuffer[4] = 2;
                    sendBuffer[5] = 0x21;
                } else {
                    sendBuffer[4] = 1;
                    sendBuffer[5] = 0x21;
                }
                long seqNum = nextSequence();
                sendBuffer[8] = (byte)((seqNum & 0xff00) >>> 8);
                sendBuffer[9] = (byte)(seqNum & 0x00ff);

                sendBuffer[10] = (byte)((sessionId & 0xff00) >>> 8);
                sendBuffer[11] = (byte)(sessionId & 0x00ff);

                // Remaining part of the current chunk
                int chunkSize = cmdSize - sentSize;
                // chunkSize is the part of this chunk still unacknowledged: if the first reply
                // acknowledges 1000 of 4096, the next pass sends the remaining 3096 bytes from
                // offset + 1000.
                sendBuffer[12] = (byte)((chunkSize & 0xFF000000) >>> 24);
                sendBuffer[13] = (byte)((chunkSize & 0x00FF0000) >>> 16);
                sendBuffer[14] = (byte)((chunkSize & 0x0000FF00) >>> 8);
                sendBuffer[15] = (byte)(chunkSize & 0x000000FF);

                // The payload follows the 16-byte header directly in sendBuffer.
                System.arraycopy(data, offset + sentSize, sendBuffer, 16, chunkSize);

                byte[] responseBuffer;

                int retryCount = 4;
                while(retryCount > 0)
                {
                    try
                    {
                        output.write(sendBuffer, 0, writeHeader.length + chunkSize);
                        output.flush();

                        // A successful write sets retryCount to 0, which ends the loop.
                        retryCount = 0;
                    }
                    catch (SocketTimeoutException e) {

                        if (retryCount-- <= 0) {
                            throw e;
                        }
                    }
                }

                byte[] pOffset;

                responseBuffer = readResponse(input);
                if (responseBuffer == null) {
                    throw new IOException();
                }

                if (protocolVersion == 2) {
                    pOffset = NetworkUtils.findPatternSuffix(writeReplyV2, responseBuffer, writeReplyV2.length);
                    if (pOffset == null) {
                        throw new IOException();
                    }
                } else {
                    pOffset = NetworkUtils.findPatternSuffix(writeReplyV1, responseBuffer, writeReplyV1.length);
                    if (pOffset == null) {
                        throw new IOException();
                    }
                }

                // The acknowledged count sits in bytes 16-19 after the match, so at least 20 bytes
                // are needed.
                if (pOffset.length < 20) {
                    throw new IOException();
                }

                // Big-endian; a top byte of 0x80 or more overflows int to a negative value, which
                // is rejected.
                int rspSize = ((pOffset[16] & 0xFF) * 16777216) + ((pOffset[17] & 0xFF) * 65536) + ((pOffset[18] & 0xFF) * 256) + (pOffset[19] & 0xFF);
                if (rspSize < 0) {
                    throw new IOException();
                }
                sentSize += rspSize;
                // A partial acknowledgement sends the rest after a 200 ms pause.
                if (sentSize >= cmdSize) {
                    break;
                }

                // Retry
                NetworkUtils.sleepQuietly(200);
            }
        } catch (SocketTimeoutException e) {
        } catch (IOException e) {
            return -1;
        }

        // A SocketTimeoutException ends the transfer without an error and returns the count
        // acknowledged so far.
        return sentSize;
    }
}
