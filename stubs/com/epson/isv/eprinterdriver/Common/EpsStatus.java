// Stand-in for the Epson ISV ePrinter driver SDK's EpsStatus (vendor library, not available):
// the state a printer reports.
package com.epson.isv.eprinterdriver.Common;

public class EpsStatus {
    private final int printerStatus;
    private final int errorCode;
    private final int warningCode;
    private final boolean jobContinue;

    public EpsStatus(int printerStatus, int errorCode, int warningCode, boolean jobContinue) {
        this.printerStatus = printerStatus;
        this.errorCode = errorCode;
        this.warningCode = warningCode;
        this.jobContinue = jobContinue;
    }

    /** 0 is idle. */
    public int getPrinterStatus() {
        return printerStatus;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getWarningCode() {
        return warningCode;
    }

    public boolean isJobContinue() {
        return jobContinue;
    }
}
