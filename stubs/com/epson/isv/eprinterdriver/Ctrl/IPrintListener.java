// Stand-in for the Epson ISV ePrinter driver SDK's IPrintListener (vendor library, not available):
// the job callbacks EPrintManager.startPrint makes.
package com.epson.isv.eprinterdriver.Ctrl;

import com.epson.isv.eprinterdriver.Common.EpsStatus;

public interface IPrintListener {
    void onCleaningTime(int seconds);

    /** Returns the image file to print as page currentPage (1-based). */
    String onPageBegin(int currentPage);

    /** Returns whether the job goes on. */
    boolean onPageFinished(int currentPage);

    void onPrintAutoContinue();

    void onPrintBegin();

    void onPrintFinished(int jobResult);

    void onPrintPause(int curNum, int pauseFactor, EpsStatus pauseStatus);

    void onPrintResume();
}
