package com.hp.apdk;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Front end of the raster encoder, built on the stream to the printer. StartJob picks the print
 * mode and paper and sends the job's start; then exactly one SendRasters row of RGB bytes per
 * printable row (an empty row for a blank one); EndJob ejects the page, ends the job and flushes
 * the stream. Sizes are in dots at the printer's resolution.
 */
public class PlatformServices implements SystemServices {
    private final OutputStream out;
    private IOException writeError = null;
    private PrintContext context = null;
    private Job job = null;
    private DRIVER_ERROR status = DRIVER_ERROR.NO_ERROR;

    public PlatformServices(OutputStream out) {
        this.out = out;
    }

    /**
     * printMode 1 is normal quality, any other draft. paperSize is a PAPER_SIZE value; an unknown
     * one prints on A4.
     */
    public DRIVER_ERROR StartJob(int printMode, int paperSize) {
        PAPER_SIZE paper = PAPER_SIZE.forValue(paperSize);
        if (paper == PAPER_SIZE.UNSUPPORTED_SIZE)
            paper = PAPER_SIZE.A4;
        Printer printer = new PCLPrinter(this);
        context = new PrintContext(paper, printer.GetMode(printMode == 1 ? 0 : 1));
        job = new Job(printer, context);
        status = job.StartJob();
        return status;
    }

    public void SendRasters(byte[] row, int flag) throws IOException {
        check(job.SendRasters(row));
    }

    public void NewPage() throws IOException {
        check(job.NewPage());
    }

    public void EndJob() throws IOException {
        check(job.EndJob());
        out.flush();
    }

    private void check(DRIVER_ERROR err) throws IOException {
        if (status == DRIVER_ERROR.NO_ERROR)
            status = err;
        if (writeError != null)
            throw writeError;
        if (status != DRIVER_ERROR.NO_ERROR)
            throw new IOException("print job failed: " + status);
    }

    public int GetPaperWidth() {
        return context.PhysicalPageSizeX();
    }

    public int GetPaperHeight() {
        return context.PhysicalPageSizeY();
    }

    public int GetPrintableWidth() {
        return context.OutputPixelsPerRow();
    }

    public int GetPrintableHeight() {
        return context.PrintableHeight();
    }

    public int GetLeftMargin() {
        return context.PrintableStartX();
    }

    public int GetTopMargin() {
        return context.PrintableStartY();
    }

    public int GetResX() {
        return context.EffectiveResolutionX();
    }

    public int GetResY() {
        return context.EffectiveResolutionY();
    }

    /** After a failed write the rest of the job is dropped: it counts as taken. */
    @Override
    public int ToDevice(byte[] buf, int off, int len) {
        if (writeError == null) {
            try {
                out.write(buf, off, len);
            } catch (IOException e) {
                writeError = e;
            }
        }
        return len;
    }

    /** Progress reaches the screen from the print service, so the status is not shown here. */
    @Override
    public void DisplayPrinterStatus(DISPLAY_STATUS status) {
    }

    /** A stream does not need waiting for; a failed write cancels the job. */
    @Override
    public DRIVER_ERROR BusyWait(int msec) {
        return writeError == null ? DRIVER_ERROR.NO_ERROR : DRIVER_ERROR.JOB_CANCELED;
    }
}
