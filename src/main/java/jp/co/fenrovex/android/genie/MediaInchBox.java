package jp.co.fenrovex.android.genie;

/**
 * The media box of one PDF page, in inches.
 */
public class MediaInchBox {
    private final float width;
    private final float height;

    public MediaInchBox(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
