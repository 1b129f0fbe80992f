/*
 * Reads the fields every CLSS reply shares. Numbers default to 0 when absent or empty, and jobID
 * is null when absent. A non-numeric value or a non-CLSS document throws CLSS_Exception.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import org.w3c.dom.Element;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSResponseInfo;

/**
 * The fields every CLSS reply carries.
 */
public class CLSSResponseCommon extends CLSSResponseInfo {
    public int serviceType;

    public CLSSResponseCommon(String xml) throws CLSS_Exception {
        Element root = CLSSXml.parse(xml);
        operationID = CLSSXml.intValue(root, CLSSXml.OPERATION_ID, 0);
        serviceType = CLSSXml.intValue(root, CLSSXml.SERVICE_TYPE, 0);
        jobID = CLSSXml.text(root, CLSSXml.JOB_ID);
        response = CLSSXml.intValue(root, CLSSXml.RESPONSE, 0);
        responseDetail = CLSSXml.intValue(root, CLSSXml.RESPONSE_DETAIL, 0);
    }
}
