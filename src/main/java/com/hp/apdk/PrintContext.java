package com.hp.apdk;

/**
 * The settings of one job: paper and print mode, and the page geometry that follows from them.
 * The whole sheet is printable, so the margins are zero and the printable area is the paper.
 */
public class PrintContext {
    private final PAPER_SIZE paperSize;
    private final PrintMode printMode;

    public PrintContext(PAPER_SIZE paperSize, PrintMode printMode) {
        this.paperSize = paperSize;
        this.printMode = printMode;
    }

    public PAPER_SIZE GetPaperSize() {
        return paperSize;
    }

    public PrintMode GetPrintMode() {
        return printMode;
    }

    public int EffectiveResolutionX() {
        return printMode.ResolutionX[0];
    }

    public int EffectiveResolutionY() {
        return printMode.ResolutionY[0];
    }

    public int PhysicalPageSizeX() {
        return paperSize.widthDots(EffectiveResolutionX());
    }

    public int PhysicalPageSizeY() {
        return paperSize.heightDots(EffectiveResolutionY());
    }

    public int PrintableStartX() {
        return 0;
    }

    public int PrintableStartY() {
        return 0;
    }

    public int OutputPixelsPerRow() {
        return PhysicalPageSizeX();
    }

    public int PrintableHeight() {
        return PhysicalPageSizeY();
    }
}
