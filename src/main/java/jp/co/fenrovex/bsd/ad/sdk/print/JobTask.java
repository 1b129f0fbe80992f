package jp.co.fenrovex.bsd.ad.sdk.print;

/**
 * A print job run by the SDK. Its state: 1 ready, 2 printing, 3 done, 4 cancelling, 5 cancelled,
 * 6 warning, 7 failed; the error code gives the detail of a warning or a failure (1 busy or
 * offline, 2 paper out, 3 stopped or jammed, 4 cover open, 5 configuration, 6 communication,
 * 7 other).
 */
public abstract class JobTask {
    protected PrintJobParams params;
    private int state = 1;
    private int errorCode;

    protected JobTask(PrintJobParams params) {
        this.params = params;
    }

    /** A new state; the detail goes back to 0. */
    protected void setState(int state) {
        updateState(state, 0);
    }

    protected synchronized void updateState(int state, int errorCode) {
        this.state = state;
        this.errorCode = errorCode;
    }

    public synchronized int getStatus() {
        return state;
    }

    public synchronized int getErrorCode() {
        return errorCode;
    }

    /** The printer's support code of the last warning or failure, or null. */
    public abstract String getStatusText();

    public abstract int cancel();

    /** Starts the job, if it is ready and the printer is free: 0, else -1. */
    public abstract int start(PrintJobListener listener);
}
