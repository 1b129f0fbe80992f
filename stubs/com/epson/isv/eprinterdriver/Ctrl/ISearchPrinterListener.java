// Stand-in for the Epson ISV ePrinter driver SDK's ISearchPrinterListener (vendor library, not
// available): the callbacks of EPrintManager.findPrinter.
package com.epson.isv.eprinterdriver.Ctrl;

import com.epson.isv.eprinterdriver.Common.EpsPrinter;

public interface ISearchPrinterListener {
    void onFindPrinter(EpsPrinter epsPrinter);

    void onSearchBegin();

    void onSearchFinished(int errCode);
}
