package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * The print status, with the printer's current job and the pages it has printed.
 */
public class CLSSStatusPrintInfo extends CLSSStatusInfo {
    public String jobID;
    public int complete_impression;

    public CLSSStatusPrintInfo() {
        init();
    }

    public void init() {
        status = 65535;
        statusDetail = 65535;
        support_codeID = null;
        jobID = null;
        complete_impression = 0;
    }
}
