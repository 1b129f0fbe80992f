/*
 * Parses the device configuration reply. It keeps the raw XML and passes pli_agreement to the
 * inherited set, using 65535 when that field is absent or empty.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSConfigurationDeviceInfo;

/**
 * The device configuration reply.
 */
public class CLSSConfigurationResponseDevice extends CLSSConfigurationDeviceInfo {
    public String xml;

    public CLSSConfigurationResponseDevice(String xml) throws CLSS_Exception {
        super();
        this.xml = xml;
        set(CLSSXml.intValue(CLSSXml.parse(xml), "pli_agreement", 65535));
    }
}
