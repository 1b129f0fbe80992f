package jp.co.fenrovex.android.print.ij.sdk;

/**
 * Told of each printer a discovery run finds, on the discovery thread, and of the run's end.
 */
public interface CanonDiscoveryCallback {
    void onFoundPrinter(CanonPrintDeviceBase device);

    /** @param found true when the run found at least one printer */
    default void onFinished(Boolean found) {
    }
}
