package jp.co.fenrovex.android.print.ij.sdk;

/**
 * This class captures printer status during printing
 *
 */
class JobStatusCallback extends CanonStatusCallback {

    final PrintJobThread owner;

    JobStatusCallback(PrintJobThread owner) {
        this.owner = owner;
    }

    private CanonPrinterStatus lastStatus;

    @Override
    public void onGotStatus(CanonPrinterStatus printerStatus) {
        // The lock keeps the compare and update of lastStatus together for concurrent reports.
        // Equal consecutive statuses are dropped, so the client only sees changes.
        synchronized (this) {
            // if printer status is updated,
            // inform client via callback
            if ((lastStatus == null) ||
                    !lastStatus.equals(printerStatus)) {
                lastStatus = printerStatus;

                if (owner.callback != null) {
                    // notify status only if a callback is set
                    owner.callback.onChangedPrinterStatus(owner.job, printerStatus);
                }
            }
        }
    }
}
