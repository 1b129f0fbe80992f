package jp.co.fenrovex.android.genie;

/**
 * Values shared by the renderer's settings.
 */
public class GenieDefine {

    /** How the page is laid on the output: upright, or turned a quarter onto the paper. */
    public enum OutputOrientation {
        ORIENTATION_PORTRAIT, ORIENTATION_LANDSCAPE
    }

    /** Turning of the finished output by half a turn (Finishing). */
    public enum OutputRotation180 {
    }
}
