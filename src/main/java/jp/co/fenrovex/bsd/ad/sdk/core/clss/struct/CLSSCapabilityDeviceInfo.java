package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * The device capability, common to its services: the PDR id, from which the default paper is
 * chosen, and whether bin information can be set.
 */
public class CLSSCapabilityDeviceInfo {
    public String pdrID;
    public boolean flg_bininfo_settable;

    public CLSSCapabilityDeviceInfo() {
        init();
    }

    public void init() {
        pdrID = null;
        flg_bininfo_settable = false;
    }
}
