/*
 * Turns print job progress and completion events into fields on the owning thread's job. Progress
 * updates the page, copy and overall counts and notifies the client at a throttled rate.
 * Completion maps error and status codes to a final status and calls finishJob.
 */
package jp.co.fenrovex.android.print.ij.sdk;

import jp.co.fenrovex.android.print.ij.job.PrintJob;

/**
 * This class captures job progress and/or completion events
 *
 */
class JobProgressListener implements PrintJob.PrintJobListener {

    final PrintJobThread owner;
    final boolean twoSided;

    /**
     * Time and progress of the last notification, which onProgress uses to throttle callbacks.
     */
    private long lastReportTime;
    private float lastProgress;

    JobProgressListener(PrintJobThread owner, boolean isDouble) {
        this.owner = owner;
        this.twoSided = isDouble;
        lastReportTime = System.currentTimeMillis();
        lastProgress = 0.0f;
    }

    @Override
    public final void onFinished() {
        // The error code is tested first, so an invalid configuration wins over any status;
        // finishJob may still change the result to Failed_PaperJam.
        int status = owner.handler.printJobRef.get().getStatus();
        int error = owner.handler.printJobRef.get().getErrorCode();

        // error code 5: invalid configuration; status 7: failed; status 5: canceled
        if (error == 5) {
            owner.job.status = CanonPrintJob.PrintJobStatus.Failed_InvalidConfig;
        } else if (status == 7) {
            owner.job.status = CanonPrintJob.PrintJobStatus.Failed;
        } else if (status == 5) {
            owner.job.status = CanonPrintJob.PrintJobStatus.Canceled;
        } else {
            owner.job.status = CanonPrintJob.PrintJobStatus.Succeeded;
        }
        owner.finishJob();
    }

    @Override
    public final void onProgress(float progress) {
        int totalPrintedPage = owner.handler.printJobRef.get().progress;
        // Two-sided jobs count each reported step as two pages; e.g. 3 becomes 6, and with 4 pages
        // per copy 6 / 4 gives 1 finished copy.
        totalPrintedPage *= (this.twoSided ? 2 : 1);
        int totalPrintedCopy = totalPrintedPage / owner.job.getPagePerCopy();
        owner.job.totalPrintedPage = totalPrintedPage;
        owner.job.totalPrintedCopy = totalPrintedCopy;
        // Maps progress 0..1 onto 0.2..1.0; e.g. 0.5 becomes 0.6.
        owner.job.jobProgress = 0.2f + (0.8f * progress);

        if (owner.handler.callbackRef.get() != null) {
            long currentTime = System.currentTimeMillis();
            // Both tests are strict: exactly 1000 ms or exactly 0.1 does not trigger a report.
            if ((currentTime - lastReportTime > 1000) || (progress - lastProgress > 0.1f)) {
                // notify job progress change if a callback is still here,
                // once a second or every 10% of progress
                owner.handler.callbackRef.get().onChangedJobStatus(owner.job);
                lastReportTime = currentTime;
                lastProgress = progress;
            }
        }
    }
}
