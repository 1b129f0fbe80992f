package com.hp.apdk;

/**
 * The PCL framing around the rows: job start, page start and end, job end.
 * Rows follow as 24-bit RGB, one pixel after the other, unencoded.
 */
public class Header {
    private static final String ESC = "\033";
    /** Configure image data: RGB space, direct by pixel, 8 bits per index and per primary. */
    private static final byte[] RGB_DIRECT = { 27, '*', 'v', '6', 'W', 0, 3, 8, 8, 8, 8 };

    protected final Printer thePrinter;
    protected final PrintContext thePrintContext;

    public Header(Printer printer, PrintContext pc) {
        thePrinter = printer;
        thePrintContext = pc;
    }

    /** Reset, paper size, quality, resolution, colour format and raster width and height. */
    public DRIVER_ERROR StartJob() {
        PrintMode mode = thePrintContext.GetPrintMode();
        DRIVER_ERROR err = thePrinter.Send(ESC + "E"
                + ESC + "&l" + thePrintContext.GetPaperSize().getValue() + "A"
                + ESC + "&l0E"
                + ESC + "*o" + mode.theQuality.getValue() + "M"
                + ESC + "*t" + thePrintContext.EffectiveResolutionX() + "R");
        if (err == DRIVER_ERROR.NO_ERROR)
            err = thePrinter.Send(RGB_DIRECT);
        if (err == DRIVER_ERROR.NO_ERROR)
            err = thePrinter.Send(ESC + "*r" + thePrintContext.OutputPixelsPerRow() + "S"
                    + ESC + "*r" + thePrintContext.PrintableHeight() + "T"
                    + ESC + "*b0M");
        return err;
    }

    /** Cursor to the top left of the page, then start raster graphics there. */
    public DRIVER_ERROR StartPage() {
        return thePrinter.Send(ESC + "*p0x0Y" + ESC + "*r1A");
    }

    /** End raster graphics and eject the sheet. */
    public DRIVER_ERROR EndPage() {
        return thePrinter.Send(ESC + "*rC\f");
    }

    public DRIVER_ERROR EndJob() {
        return thePrinter.Send(ESC + "E");
    }
}
