package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * The fields of a reply: the operation it answers, its result (1 = OK) and the printer's job.
 */
public class CLSSResponseInfo {
    public int operationID;
    public int response;
    public int responseDetail;
    public String jobID;
}
