package jp.co.fenrovex.android.genie;

/**
 * The class of the finishing
 */
public class Finishing {

    /**
     * The rotation 180 of this finishing
     */
    private GenieDefine.OutputRotation180 outputRotation180_;

    /**
     * This finishing is reverse
     */
    private boolean reverse_;

    private Finishing()
    {
    }

    /**
     * Constructs a finishing.
     *
     * @param outputRotation180  The rotation 180 of this finishing
     * @param reverse  The reverse of this finishing
     */
    public Finishing(GenieDefine.OutputRotation180 outputRotation180, boolean reverse)
    {
        if (outputRotation180 == null)
        {
            throw new IllegalArgumentException("Invalid output rotation 180");
        }

        outputRotation180_ = outputRotation180;
        reverse_ = reverse;
    }

    GenieDefine.OutputRotation180 getOutputRotation180()
    {
        return outputRotation180_;
    }

    boolean isReverse()
    {
        return reverse_;
    }
}
