package it.sephiroth.android.library.imagezoom.easing;

public class CubicEasing implements Easing {
    /**
     * Easing equation function for a cubic (t^3) easing in/out: acceleration until halfway, then deceleration.
     *
     * @param t
     *            Current time (in frames or seconds).
     * @param b
     *            Starting value.
     * @param c
     *            Change needed in value.
     * @param d
     *            Expected easing duration (in frames or seconds).
     * @return The correct value.
     */
    @Override
    public double easeInOutCubic( double t, double b, double c, double d ) {
        if( ( t /= d / 2 ) < 1 ) return c / 2 * t * t * t + b;
        return c / 2 * ( ( t -= 2 ) * t * t + 2 ) + b;
    }

    /**
     * Easing equation function for a cubic (t^3) easing out: decelerating from zero velocity.
     *
     * @param t
     *            Current time (in frames or seconds).
     * @param b
     *            Starting value.
     * @param c
     *            Change needed in value.
     * @param d
     *            Expected easing duration (in frames or seconds).
     * @return The correct value.
     */
    @Override
    public double easeOutCubic( double t, double b, double c, double d ) {
        return c * ( ( t = t / d - 1 ) * t * t + 1 ) + b;
    }
}
