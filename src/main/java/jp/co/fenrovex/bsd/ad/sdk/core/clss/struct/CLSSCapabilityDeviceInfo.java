package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * The device capability: the PDR id, from which the default paper is chosen.
 */
public class CLSSCapabilityDeviceInfo {
    public String pdrID;

    public CLSSCapabilityDeviceInfo() {
        init();
    }

    public void init() {
        pdrID = null;
    }
}
