/*
 * Maps a device id to a small function index for four operations: status, power, job and device.
 * queryProtocol asks a shared CLSSUtility for the device's protocol code. Code 1 resolves to index
 * 0 through toFunctionIndex for every operation, code 2 resolves through toProtocolIndex's
 * per-operation table, and any other code raises IllegalArgumentException. A CLSS_Exception during
 * the query is logged and treated as code 1.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.cache;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.error.Log2;

/**
 * Resolves command to use from a protocol type
 */
public final class ProtocolResolver {
    private static CLSSUtility utility = new CLSSUtility();

    /**
     * Every accepted argument from 0 to 3 yields 0; any other value throws.
     */
    private static int toFunctionIndex(int protocol) {
        switch (protocol) {
            case 0:
            case 1:
            case 2:
            case 3:
                return 0;
            default:
                throw new IllegalArgumentException("unknown function");
        }
    }

    /**
     * Table: 0 to 1, 1 to 2, 2 to 3, 3 to 2, so the power and device operations share index 2.
     */
    private static int toProtocolIndex(int function) {
        switch (function) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 2;
            default:
                throw new IllegalArgumentException("unknown function");
        }
    }

    public static int getStatusFunction(String deviceId) {
        int protocol = queryProtocol(deviceId);
        switch (protocol) {
            case 1:
                return toFunctionIndex(0);
            case 2:
                // Example: a device reporting code 2 gets toProtocolIndex(0), which is 1.
                return toProtocolIndex(0);
            default:
                throw new IllegalArgumentException("unknown protocol");
        }
    }

    public static int getPowerFunction(String deviceId) {
        int protocol = queryProtocol(deviceId);
        switch (protocol) {
            case 1:
                return toFunctionIndex(1);
            case 2:
                return toProtocolIndex(1);
            default:
                throw new IllegalArgumentException("unknown protocol");
        }
    }

    public static int getJobFunction(String deviceId) {
        int protocol = queryProtocol(deviceId);
        switch (protocol) {
            case 1:
                return toFunctionIndex(2);
            case 2:
                return toProtocolIndex(2);
            default:
                throw new IllegalArgumentException("unknown protocol");
        }
    }

    public static int getDeviceFunction(String deviceId) {
        int protocol = queryProtocol(deviceId);
        switch (protocol) {
            case 1:
                return toFunctionIndex(3);
            case 2:
                return toProtocolIndex(3);
            default:
                throw new IllegalArgumentException("unknown protocol");
        }
    }

    private static int queryProtocol(String deviceId) {
        // The static utility is created when the class loads; this check rebuilds it if the field
        // has been set to null.
        if (utility == null)
            utility = new CLSSUtility();

        int protocol;
        try {
            protocol = utility.GetProtocol(deviceId);
        } catch (CLSS_Exception e) {
            Log2.log(e.toString());
            // Because it falls back to 1, a failed query resolves every operation to index 0
            // instead of throwing.
            protocol = 1;
        }
        return protocol;
    }
}
