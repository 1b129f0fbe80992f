// Stand-in for the Epson ISV ePrinter driver SDK's EPSetting (vendor library, not available):
// the settings of the next job, which EPrintManager.startPrint sends with it.
package com.epson.isv.eprinterdriver.Ctrl;

import com.epson.isv.eprinterdriver.Common.EpsPrinter;

public class EPSetting {
    private static final EPSetting INSTANCE = new EPSetting();

    PageAttribute pageAttribute = new PageAttribute(0, 0, 2);
    int colorMode;
    boolean borderless;
    int printDirection;
    int paperSource;
    boolean duplex;
    int totalPages;
    String temporaryImageFilePath;
    volatile EpsPrinter printer;

    public static EPSetting instance() {
        return INSTANCE;
    }

    public void setSelPageAttri(PageAttribute pageAttribute) {
        this.pageAttribute = pageAttribute;
    }

    public void setColorMode(int colorMode) {
        this.colorMode = colorMode;
    }

    public void setBorderless(boolean borderless) {
        this.borderless = borderless;
    }

    public void setPrintDirection(int printDirection) {
        this.printDirection = printDirection;
    }

    public void setPaperSource(int paperSource) {
        this.paperSource = paperSource;
    }

    public void setDuplexPrint(boolean duplex) {
        this.duplex = duplex;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTemporaryImageFilePath(String path) {
        this.temporaryImageFilePath = path;
    }

    public void setSelEpsPrinter(EpsPrinter printer) {
        this.printer = printer;
    }

    /** The job header the printer gets: the settings as key=value pairs. */
    String describe() {
        return "size=" + pageAttribute.mediaSizeId + " media=" + pageAttribute.mediaTypeId
                + " quality=" + pageAttribute.quality + " color=" + colorMode
                + " borderless=" + borderless + " direction=" + printDirection
                + " source=" + paperSource + " duplex=" + duplex + " pages=" + totalPages;
    }
}
