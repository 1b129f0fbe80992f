package jp.co.fenrovex.bsd.ad.sdk.core.cache;

import java.io.UnsupportedEncodingException;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.error.IntervalTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.error.Log2;
import jp.co.fenrovex.bsd.ad.sdk.core.error.NetworkUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.network.Transport;

/**
 * Holds responses read from the printer.
 */

final class ResponseSet {

    // maximum time to wait for response to appear, in ms
    private static final int GET_RESPONSE_TIMEOUT = 3000;

    // program printer capabilities read from printer
    String printCapability;

    // device capabilities read from printer
    String deviceCapability;

    // program printer configuration read from printer
    String printConfiguration;

    // device configuration read from printer
    String deviceConfiguration;

    // transport type to be used for the commands
    final int transportType;

    /**
     * Only 0 and 2 are accepted. Anything else, including the initial -1 from PrinterCapabilities,
     * throws IllegalArgumentException.
     */
    ResponseSet(int transport) {
        // only transport types 2 and 0 are allowed
        if ((transport == 2) ||
                (transport == 0)) {

            // maintain selected transport mode to be used for commands
            transportType = transport;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Sends the request for the given response type and waits for the matching response.
     */
    static String fetchResponse(Transport transport, int type) {

        // what command will be send to printer
        String command = null;
        // type must be 2, 4, 8 or 16; these select the capability or configuration request for
        // service 0 or 1. With any other type, or when building the command fails, nothing is
        // written and only the read loop runs.
        try {
            CLSSMakeCommand maker = new CLSSMakeCommand();
            if (type == 2) {
                command = maker.getGetCapability(0);
            } else if (type == 4) {
                command = maker.getGetCapability(1);
            } else if (type == 8) {
                command = maker.getGetConfiguration(0);
            } else if (type == 16) {
                command = maker.getGetConfiguration(1);
            }
        } catch (CLSS_Exception e) {
            Log2.log(e.toString());
            command = null;
        }

        if (command != null) {

            // get command bytes
            byte[] data = NetworkUtils.stringToBytes(command);

            // write command to printer
            True_write:
            {
                // A short write counts as a failure and returns null without reading.
                int sent = transport.write(data, 0, data.length);
                boolean success = (sent >= data.length);

                // return null on failed write
                if (success) {
                    break True_write;
                } else {
                    return null;
                }
            }
        }

        // until timeout not reached, read bytes and parse them
        IntervalTimer timer = new IntervalTimer(GET_RESPONSE_TIMEOUT);
        // Responses that answer a different request are dropped and reading goes on. Null means
        // the 3000 ms timeout passed with no match.
        while (!timer.elapsedAndReset()) {

            byte[] bytes = transport.read();

            // skip when nothing was read
            if (bytes == null) {
                continue;
            }

            // decode response as UTF-8
            String response;
            try {
                // Java always supports UTF-8, so the catch below is not expected to run.
                response = new String(bytes, 0, bytes.length, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                continue;
            }

            // return it if it answers the request
            if (isResponseFor(response, type)) {
                return response;
            }
        }

        return null;
    }

    /**
     * Maps a response to the flag value it answers. Operations 1 and 2 give 2 or 4 for service
     * type 0 or 1. Operations 3 and 4 give 8 or 16. Anything else gives 0, which matches no
     * requested type.
     */
    private static boolean isResponseFor(String response, int type) {

        // take response values
        int responseType;
        int serviceType;
        try {
            CLSSResponseCommon common = new CLSSResponseCommon(response);
            responseType = common.operationID;
            serviceType = common.serviceType;
        } catch (CLSS_Exception e) {
            Log2.log(e.toString());
            return false;
        }

        // switch by type of response
        int flags;
        switch (responseType) {
            case 1:
            case 2:

                // capability responses, by service type
                if (serviceType == 0) {
                    flags = 2;
                    break;
                } else if (serviceType == 1) {
                    flags = 4;
                    break;
                }

            // Operations 1 and 2 with another service type fall through to here, and the guard
            // below gives them 0.
            case 3:
            case 4:
                // configuration responses, by service type
                if (responseType != 3 && responseType != 4) {
                    flags = 0;
                } else if (serviceType == 0) {
                    flags = 8;
                } else if (serviceType == 1) {
                    flags = 16;
                } else {
                    flags = 0;
                }
                break;

            default:
                flags = 0;
                break;
        }

        return (type == flags);
    }

}
