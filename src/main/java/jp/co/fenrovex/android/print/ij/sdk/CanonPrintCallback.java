package jp.co.fenrovex.android.print.ij.sdk;

/**
 * Told of a print job's progress and end, and of the printer's status while it prints.
 */
public interface CanonPrintCallback {
    void onChangedJobStatus(CanonPrintJob job);

    void onChangedPrinterStatus(CanonPrintJob job, CanonPrinterStatus status);
}
