package jp.co.fenrovex.android.print.ij.sdk;

/**
 * Receives the answer to a status query.
 */
public abstract class CanonStatusCallback {
    public abstract void onGotStatus(CanonPrinterStatus status);
}
