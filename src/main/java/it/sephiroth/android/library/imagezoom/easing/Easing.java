package it.sephiroth.android.library.imagezoom.easing;

/**
 * An easing function: the value at time t of a change c from b over duration d.
 */
public interface Easing {
    double easeInOutCubic(double t, double b, double c, double d);

    double easeOutCubic(double t, double b, double c, double d);
}
