/*
 * Talks to one printer over a Transport. An instance holds the printer address and a protocol
 * code, 0 or 2, and builds the matching transport. The static helpers act on a transport the
 * caller supplies. openWithTimeout retries opening until a time limit passes. getStatus and
 * powerOff each build a CLSS XML command, write it as UTF-8, read one reply and parse it. Neither
 * command helper opens or closes the transport, so its lifecycle belongs to the caller. A failure
 * at any step yields null or -1 rather than an exception.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.cache;

import android.support.annotation.Nullable;

import jp.co.fenrovex.bsd.ad.sdk.core.charset.Charsets;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSResponseInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStatusInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.error.IntervalTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.error.Log2;
import jp.co.fenrovex.bsd.ad.sdk.core.network.BjnpClient;
import jp.co.fenrovex.bsd.ad.sdk.core.network.CHMPSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.Transport;

/**
 * Sends various commands to printer using various protocol
 */
public final class PrinterCommands {
    /** IP Address of printer */
    public String ipAddress;
    /** the protocol to use */
    private int protocol;

    public PrinterCommands(String ipAddress, int protocol) {
        // Both checks run before any field is set, so an object only exists with a non-null
        // address and a protocol code that createTransport can map.
        if (ipAddress == null) throw new IllegalArgumentException("ipAddress cannot be null");
        if (protocol != 0 && protocol != 2) throw new IllegalArgumentException("invalid protocol");

        this.ipAddress = ipAddress;
        this.protocol = protocol;
    }

    /**
     * Opens the transport with the given address.
     * If it fails to open the specified address, it will retry until the timeout is up
     *
     * @param transport the transport to open
     * @param ipAddress the address to open
     * @return the result of the last open attempt, -1 if every attempt failed
     */
    public static int openWithTimeout(Transport transport, String ipAddress) {
        // The limit goes to IntervalTimer, and the loop below reads the timer's startTime and
        // intervalMs fields.
        final int timeout = 2000;
        final IntervalTimer t = new IntervalTimer(timeout);

        int result;
        // The do-while makes at least one open attempt even if the time is already up. It stops on
        // the first result other than -1, or once startTime plus intervalMs lies before the
        // current clock. Attempts follow each other with no pause between them.
        do {
            if ((result = transport.open(ipAddress)) != -1)
                break;
        } while (!(t.startTime + t.intervalMs < System.currentTimeMillis()));

        // Any value other than -1 comes back unchanged; after a timeout this is the -1 of the last
        // attempt.
        return result;
    }

    /**
     * Queries the printer status.
     *
     * @return the device state, or null if the command failed or no status was reported
     */
    @Nullable
    public static DeviceInfo getStatus(Transport transport) {
        CLSSMakeCommand clssmc = new CLSSMakeCommand();
        String getStatusXML;
        try {
            // If building the request fails, the query ends with null before anything is sent.
            getStatusXML = clssmc.getGetStatusPrint("2");
        } catch (CLSS_Exception e) {
            return null;
        }
        byte[] buffer = getStatusXML.getBytes(Charsets.UTF8);
        // A short write counts as failure: the rest is not sent, and no reply is read.
        if (transport.write(buffer, 0, buffer.length) != buffer.length)
            return null;
        String getStatusResponseXml;
        // One read is taken as the whole reply, and all of it is decoded as UTF-8.
        byte[] pData = transport.read();
        if (pData == null) {
            Log2.log("");
            return null;
        }
        getStatusResponseXml = new String(pData, 0, pData.length, Charsets.UTF8);
        Log2.logDebug("getStatusResponseXml = " + getStatusResponseXml);

        CLSSStatusInfo clssStatusInfo;
        try {
            // Parsing may throw CLSS_Exception, which also maps to null.
            clssStatusInfo = new CLSSStatusResponsePrint(getStatusResponseXml);
        } catch (CLSS_Exception e) {
            return null;
        }

        int status = clssStatusInfo.status;
        int detail = clssStatusInfo.statusDetail;
        String codeId = clssStatusInfo.support_codeID;
        Log2.logTrace("status = " + status + ", detail = " + detail);

        DeviceInfo deviceInfo;
        // Status 1, 2 and 6 map to single-argument DeviceInfo values. Status 5 maps the same way
        // as detail 6, and statuses 3 and 4 share the detail table below. Any other status returns
        // null.
        switch (status) {
            case 1:
                deviceInfo = new DeviceInfo(1);
                break;
            case 2:
                deviceInfo = new DeviceInfo(2);
                break;
            case 3:
            case 4:
                // Detail 1 and any unlisted detail give the same DeviceInfo(4, 7, codeId). 65535
                // drops the code id and gives DeviceInfo(2), the same as status 2. Example: status
                // 4 with detail 3 gives DeviceInfo(4, 4, codeId).
                switch (detail) {
                    case 1:
                        deviceInfo = new DeviceInfo(4, 7, codeId);
                        break;
                    case 2:
                        deviceInfo = new DeviceInfo(5, 3, codeId);
                        break;
                    case 3:
                        deviceInfo = new DeviceInfo(4, 4, codeId);
                        break;
                    case 4:
                        deviceInfo = new DeviceInfo(4, 2, codeId);
                        break;
                    case 6:
                        deviceInfo = new DeviceInfo(4, 1, codeId);
                        break;
                    case 7:
                        deviceInfo = new DeviceInfo(5, 5, codeId);
                        break;
                    case 65535:
                        deviceInfo = new DeviceInfo(2);
                        break;
                    default:
                        deviceInfo = new DeviceInfo(4, 7, codeId);
                        break;
                }
                break;
            case 5:
                deviceInfo = new DeviceInfo(4, 1, codeId);
                break;
            case 6:
                deviceInfo = new DeviceInfo(3);
                break;
            default:
                // Handle the case where no status was reported
                return null;
        }

        return deviceInfo;
    }

    /**
     * Sends the power off command.
     *
     * @return 0 on success, -1 on failure
     */
    public static int powerOff(Transport transport) {
        CLSSMakeCommand clssmc = new CLSSMakeCommand();
        String powerOffXML;
        try {
            // This follows the same build, write, read and parse steps as getStatus, but every
            // failure maps to -1.
            powerOffXML = clssmc.getPowerOff();
        } catch (CLSS_Exception e) {
            return -1;
        }

        byte[] buffer = powerOffXML.getBytes(Charsets.UTF8);
        if (transport.write(buffer, 0, buffer.length) != buffer.length)
            return -1;

        String powerOffResponseXml;
        {
            byte[] pData = transport.read();
            if (pData == null) {
                Log2.log("");
                return -1;
            }
            powerOffResponseXml = new String(pData, 0, pData.length, Charsets.UTF8);
            Log2.logDebug("powerOffResponseXml = " + powerOffResponseXml);
        }

        try {
            CLSSResponseInfo clssResponseInfo = new CLSSResponseCommon(powerOffResponseXml);
            // Only a parsed response value of 1 counts as success; any other value gives -1, as a
            // parse error does.
            return (clssResponseInfo.response == 1) ? 0 : -1;
        } catch (CLSS_Exception e) {
            return -1;
        }
    }

    /**
     * Each call returns a new transport: protocol 0 gives a BjnpClient, and 2 gives a CHMPSocket
     * built with 0.
     */
    public final Transport createTransport() {
        switch (protocol) {
            case 0:
                return new BjnpClient();
            case 2:
                return new CHMPSocket(0);
            default:
                throw new IllegalStateException();
        }
    }
}
