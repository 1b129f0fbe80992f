package jp.co.fenrovex.bsd.ad.sdk.print;

/**
 * Told of a job's progress.
 */
public interface PrintJobListener {
    /** The job's new state (see JobTask). */
    void onStatusChanged(int status);

    /** The number of pages (printer jobs) sent so far. */
    void onPageSpooled(int pageSpooled);
}
