/*
 * Builds each CLSS command document as a string. The public methods pick a CLSSXml operation id
 * and field elements, and the private command helper puts the id first and wraps everything in the
 * clss root. The class holds no state, so its methods can be called in any order. Values pass
 * through CLSSXml.element, which escapes &, < and > and writes nothing for null, so a null
 * argument leaves its field out instead of failing. Only getSetConfigurationNS and sendData check
 * their input and throw CLSS_Exception.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrintSettings;

import static jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSXml.document;
import static jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSXml.element;

/**
 * Builds the CLSS command documents sent to the printer, in the format CLSSXml defines.
 */
public class CLSSMakeCommand {

    /**
     * Example: getEndJob(1, 5) yields the XML declaration, then
     * <clss><operationID>9</operationID><serviceType>1</serviceType><jobID>5</jobID></clss>.
     */
    private static String command(int operation, String... fields) throws CLSS_Exception {
        // Slot 0 holds the operation id, so the array is one longer than fields.
        String[] children = new String[fields.length + 1];
        children[0] = element(CLSSXml.OPERATION_ID, operation);
        System.arraycopy(fields, 0, children, 1, fields.length);
        return document(children);
    }

    /** service 0 = print, 1 = device */
    public String getGetCapability(int service) throws CLSS_Exception {
        return command(CLSSXml.GET_CAPABILITY, element(CLSSXml.SERVICE_TYPE, service));
    }

    public String getGetConfiguration(int service) throws CLSS_Exception {
        return command(CLSSXml.GET_CONFIGURATION, element(CLSSXml.SERVICE_TYPE, service));
    }

    /** The print status; jobID names the job asked about. */
    public String getGetStatusPrint(String jobID) throws CLSS_Exception {
        // The service type is fixed at 0, and a null jobID drops the jobID field.
        return command(CLSSXml.GET_STATUS, element(CLSSXml.SERVICE_TYPE, 0), element(CLSSXml.JOB_ID, jobID));
    }

    public String getGetStatusPrint(int jobID) throws CLSS_Exception {
        return getGetStatusPrint(String.valueOf(jobID));
    }

    public String getPowerOff() throws CLSS_Exception {
        // Always addressed to service type 1, the device service.
        return command(CLSSXml.POWER_OFF, element(CLSSXml.SERVICE_TYPE, 1));
    }

    public String getStartJob(int service, int jobType, String jobID, int copies, String dataFormat, String deliveryMode) throws CLSS_Exception {
        // A null dataFormat, deliveryMode or jobID leaves its field out, while the int fields are
        // always written.
        return command(CLSSXml.START_JOB, element(CLSSXml.SERVICE_TYPE, service), element("jobType", jobType),
                element(CLSSXml.JOB_ID, jobID), element("copies", copies), element("dataFormat", dataFormat),
                element("deliveryMode", deliveryMode));
    }

    /** timestamp is yyyyMMddHHmmss, or null for none */
    public String getSetJobConfiguration(int jobID, String timestamp, int jobParam) throws CLSS_Exception {
        return command(CLSSXml.SET_JOB_CONFIGURATION, element(CLSSXml.SERVICE_TYPE, 0), element(CLSSXml.JOB_ID, jobID),
                element("timestamp", timestamp), element("jobParam", jobParam));
    }

    /** The job's settings; configNS names the model they are meant for. */
    public String getSetConfigurationNS(String configNS, int jobID, PrintSettings settings) throws CLSS_Exception {
        // This check comes first because reading settings.papersize below would otherwise throw a
        // NullPointerException.
        if (settings == null) {
            throw new CLSS_Exception("no settings");
        }
        // Element names are all lower case; for example, borderlessPrint is written as
        // borderlessprint.
        return command(CLSSXml.SET_CONFIGURATION, element(CLSSXml.SERVICE_TYPE, 0), element(CLSSXml.JOB_ID, jobID),
                element("configNS", configNS), element("papersize", settings.papersize),
                element("mediatype", settings.mediatype), element("borderlessprint", settings.borderlessPrint),
                element("colormode", settings.colorMode), element("duplexprint", settings.duplexPrint),
                element("quality", settings.quality), element("copies", settings.copies));
    }

    public String getSetPageConfiguration(int jobID, int colorParam, int mirrorParam) throws CLSS_Exception {
        return command(CLSSXml.SET_PAGE_CONFIGURATION, element(CLSSXml.SERVICE_TYPE, 0), element(CLSSXml.JOB_ID, jobID),
                element("colorParam", colorParam), element("mirrorParam", mirrorParam));
    }

    /** The command before a JPEG file of size bytes */
    public String getSendDataJPEG(int jobID, int size) throws CLSS_Exception {
        // Differs from getSendDataJPEGPAGE only in the format text, jpeg against jpegpage.
        return sendData(jobID, "jpeg", size);
    }

    /** The command before a JPEG page of size bytes */
    public String getSendDataJPEGPAGE(int jobID, int size) throws CLSS_Exception {
        return sendData(jobID, "jpegpage", size);
    }

    private static String sendData(int jobID, String format, int size) throws CLSS_Exception {
        // Zero is allowed; only a negative byte count is rejected, and before any text is built.
        if (size < 0) {
            throw new CLSS_Exception("size " + size);
        }
        // As SEND_DATA defines, no reply comes, and the size page bytes follow this document.
        return command(CLSSXml.SEND_DATA, element(CLSSXml.SERVICE_TYPE, 0), element(CLSSXml.JOB_ID, jobID),
                element("format", format), element("size", size));
    }

    public String getModeShift(int service, int jobID, String mode) throws CLSS_Exception {
        // A null mode leaves out the mode field.
        return command(CLSSXml.MODE_SHIFT, element(CLSSXml.SERVICE_TYPE, service), element(CLSSXml.JOB_ID, jobID),
                element("mode", mode));
    }

    public String getEndJob(int service, int jobID) throws CLSS_Exception {
        // Same fields as getCancelJob; only the operation id differs, 9 here against 15.
        return command(CLSSXml.END_JOB, element(CLSSXml.SERVICE_TYPE, service), element(CLSSXml.JOB_ID, jobID));
    }

    public String getCancelJob(int service, int jobID) throws CLSS_Exception {
        return command(CLSSXml.CANCEL_JOB, element(CLSSXml.SERVICE_TYPE, service), element(CLSSXml.JOB_ID, jobID));
    }
}
