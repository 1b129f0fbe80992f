package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * One media type, whether it prints with and without border, and its colour and duplex modes.
 */
public class CLSSMediaInfo {
    public int papertypeID;
    public boolean borderprintAvailable;
    public boolean borderlessprintAvailable;
    public boolean roll;
    public int[] colormodeID;
    public int[] duplexID;
    public int[] pqualityCodeID;
    public int[] qualityCodeID;

    public void set(int CodeID, boolean borderless, boolean roll, int[] pqualityCodeID, int[] qualityCodeID) {
        this.papertypeID = CodeID;
        this.borderlessprintAvailable = borderless;
        this.borderprintAvailable = true;
        this.roll = roll;
        this.pqualityCodeID = pqualityCodeID;
        this.qualityCodeID = qualityCodeID;
    }
}
