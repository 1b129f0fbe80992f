package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * One paper size and its printable areas with border, borderless and duplex; 0 marks a mode the
 * size does not support.
 */
public class CLSSPaperSizeInfo {
    public int papersizeID;
    public int borderprintWidth;
    public int borderprintLength;
    public int borderlessprintWidth;
    public int borderlessprintLength;
    public int duplexprintWidth;
    public int duplexprintLength;
    public int[] pqualityCodeID;
    public int[] qualityCodeID;
    public int[] pmediaTypeID;

    /**
     * The sheet is width x length; the border area is the sheet less its margins and the
     * borderless area the whole sheet.
     */
    public void set(int CodeID, int width, int length, int mTop, int mBottom, int mLeft, int mRight,
            int[] pqualityCodeID, int[] qualityCodeID, int[] pmediaTypeID) {
        this.papersizeID = CodeID;
        this.borderprintWidth = width - mLeft - mRight;
        this.borderprintLength = length - mTop - mBottom;
        this.borderlessprintWidth = width;
        this.borderlessprintLength = length;
        this.pqualityCodeID = pqualityCodeID;
        this.qualityCodeID = qualityCodeID;
        this.pmediaTypeID = pmediaTypeID;
    }
}
