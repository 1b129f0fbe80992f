package com.hp.apdk;

/**
 * One print job: its framing, and the rows of each page through the pipeline to the printer.
 * A blank row (empty, or white all along) is not sent; the blank rows before a row with data, or
 * before the end of the page, go as one vertical move, so every row of the page is accounted for.
 */
public class Job {
    private final Header theHeader;
    private final Pipeline thePipeline;
    private final RASTERDATA rowData = new RASTERDATA();
    private final Printer thePrinter;
    private int blankRows = 0;
    private boolean pageOpen = false;

    public Job(Printer printer, PrintContext pc) {
        thePrinter = printer;
        theHeader = printer.SelectHeader(pc);
        thePipeline = new Pipeline(new RasterSender(printer, pc, this, null));
    }

    public DRIVER_ERROR StartJob() {
        return theHeader.StartJob();
    }

    public DRIVER_ERROR SendRasters(byte[] row) {
        DRIVER_ERROR err = DRIVER_ERROR.NO_ERROR;
        if (!pageOpen) {
            err = theHeader.StartPage();
            pageOpen = true;
        }
        if (err != DRIVER_ERROR.NO_ERROR)
            return err;
        if (isBlank(row)) {
            blankRows++;
            return DRIVER_ERROR.NO_ERROR;
        }
        rowData.set(COLORTYPE.COLORTYPE_COLOR, row);
        return thePipeline.Execute(rowData);
    }

    /** Ends the open page and ejects it. Without an open page it does nothing. */
    public DRIVER_ERROR NewPage() {
        if (!pageOpen)
            return DRIVER_ERROR.NO_ERROR;
        pageOpen = false;
        DRIVER_ERROR err = thePipeline.Execute(null);
        if (err == DRIVER_ERROR.NO_ERROR)
            err = theHeader.EndPage();
        return err;
    }

    /** Ejects the open page, then ends the job. */
    public DRIVER_ERROR EndJob() {
        DRIVER_ERROR err = NewPage();
        if (err == DRIVER_ERROR.NO_ERROR)
            err = theHeader.EndJob();
        return err;
    }

    /** Sends the blank rows counted so far as one move down (ESC *b#Y). */
    public DRIVER_ERROR SendCAPy() {
        if (blankRows == 0)
            return DRIVER_ERROR.NO_ERROR;
        int rows = blankRows;
        blankRows = 0;
        return thePrinter.Send("\033*b" + rows + "Y");
    }

    static boolean isBlank(byte[] row) {
        for (byte b : row) {
            if (b != (byte) 0xFF)
                return false;
        }
        return true;
    }
}
