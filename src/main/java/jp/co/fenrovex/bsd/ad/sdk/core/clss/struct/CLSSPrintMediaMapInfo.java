package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * One entry of the media map; CLSSCapabilityResponsePrintMediaMap resets it before each parse.
 */
public class CLSSPrintMediaMapInfo {
    public CLSSPrintMediaMapInfo() {
        init();
    }

    public void init() {
    }
}
