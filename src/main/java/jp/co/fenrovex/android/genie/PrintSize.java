package jp.co.fenrovex.android.genie;

/**
 * The output size of a render. Fitted: each page is laid into a width x height pixel box in the
 * given orientation, turned a quarter when autoRotate finds the page's shape is the other way.
 * Not fitted: each page keeps its own size, times scale, at resolution dots per inch.
 */
public class PrintSize {
    final boolean fit;
    final int width;
    final int height;
    final int scale;
    final int resolution;
    final GenieDefine.OutputOrientation orientation;
    final boolean autoRotate;

    public PrintSize(int scale, int resolution, boolean autoRotate, boolean fit) {
        this.fit = fit;
        this.scale = scale;
        this.resolution = resolution;
        this.width = -1;
        this.height = -1;
        this.orientation = GenieDefine.OutputOrientation.ORIENTATION_PORTRAIT;
        this.autoRotate = autoRotate;
    }

    public PrintSize(int width, int height, GenieDefine.OutputOrientation orientation, boolean autoRotate) {
        if (orientation == null) {
            throw new IllegalArgumentException("Invalid orientation");
        }
        this.fit = true;
        this.width = width;
        this.height = height;
        this.scale = 1;
        this.resolution = 300;
        this.orientation = orientation;
        this.autoRotate = autoRotate;
    }
}
