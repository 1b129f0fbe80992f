package jp.co.fenrovex.bsd.ad.sdk.core.search;

/**
 * One printer found by a search: its address, MAC, IEEE-1284 device id and the functions it
 * supports.
 */
public class SearchResult {
    public String ipAddress;
    public String macAddress;
    public String deviceId;
    public String modelName;
    public String displayName;
    public String printerName;
    public int transportType;
    public int statusFunction;
    public int powerFunction;
    public int jobFunction;
    public int deviceFunction;

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
