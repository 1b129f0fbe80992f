package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * The device status; CLSSStatusResponseDevice resets it before each parse.
 */
public class CLSSStatusDeviceInfo {
    public CLSSStatusDeviceInfo() {
        init();
    }

    public void init() {
    }
}
