/*
 * Adapts the SDK's PrintJobListener to a PrintJob. Each status change is copied into the owning
 * job's fields while holding its monitor. Spooled-page counts are turned into a fraction for the
 * application's listener, using the totalPages that PrintJob.print computed.
 */
package jp.co.fenrovex.android.print.ij.job;

import jp.co.fenrovex.bsd.ad.sdk.print.PrintJobListener;

/**
 * @see PrintJob
 * @see PrintJob.PrintJobListener
 */
class PrintStatusCallback implements PrintJobListener {

    final PrintJob printJob;
    final PrintJob.PrintJobListener listener;
    final int totalPages;

    PrintStatusCallback(PrintJob owner, PrintJob.PrintJobListener listener, int totalPages) {
        printJob = owner;
        this.listener = listener;
        this.totalPages = totalPages;
    }

    @Override
    public final void onStatusChanged(int status) {
        // Uses the same lock as PrintJob's synchronized getters, so readers see status, error code
        // and text updated together.
        synchronized (printJob) {
            printJob.status = status;
            // Falls back to 0 and null when the params hold no task.
            printJob.errorCode = printJob.printTask.task != null ? printJob.printTask.task.getErrorCode() : 0;
            printJob.statusText = printJob.printTask.task != null ? printJob.printTask.task.getStatusText() : null;
            // states that end the job
            if (printJob.status == 3
                    || printJob.status == 5
                    || printJob.status == 7) {
                // Called while still holding the job's lock.
                listener.onFinished();
            }
        }
    }

    @Override
    public final void onPageSpooled(int pageSpooled) {
        printJob.progress = pageSpooled;
        // For example, 4 pages spooled with totalPages 9 reports 4/9, about 0.444. totalPages is
        // at least 1 because print() rejects empty lists and copies below 1.
        listener.onProgress(printJob.progress / (float)totalPages);
    }

}
