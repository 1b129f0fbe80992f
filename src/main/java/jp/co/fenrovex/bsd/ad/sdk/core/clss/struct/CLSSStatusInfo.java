package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * A printer status: status (1 idle, 2 printing, 3|4 error, 5 busy, 6 cancelled), its detail and
 * the support code.
 */
public class CLSSStatusInfo {
    public int status;
    public int statusDetail;
    public String support_codeID;
}
