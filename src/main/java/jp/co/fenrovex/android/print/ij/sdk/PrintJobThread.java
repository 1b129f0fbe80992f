package jp.co.fenrovex.android.print.ij.sdk;

import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrinterCapabilities;

/**
 * This class runs a print job and reports its status.
 *
 */
class PrintJobThread extends Thread {

    final CanonPrintDevice.StatusHandler handler;
    final CanonPrintCallback callback;
    final CanonPrintJob job;
    final PrintSettings jobConfig;
    final PrinterCapabilities printerInfo;

    final CanonStatusCallback statusCallback;

    PrintJobThread(CanonPrintDevice.StatusHandler h, CanonPrintCallback cb, CanonPrintJob job,
            PrintSettings config, PrinterCapabilities printerInfo) {
        // The same status callback instance is handed to the handler in run() and reported again
        // in finishJob(), so both refer to one lastStatus.
        statusCallback = new JobStatusCallback(this);
        handler = h;
        callback = cb;
        this.job = job;
        jobConfig = config;
        this.printerInfo = printerInfo;
    }

    /**
     * Order matters: message 2 is sent, then counts are recorded, then printer status, and message
     * 7 with the job goes last. Copies use integer division, so progress 7 with 3 pages per copy
     * gives 2 copies.
     */
    final void finishJob() {
        Message m = handler.obtainMessage(CanonPrintDevice.StatusHandler.MSG_STOP_STATUS_TIMER);
        handler.sendMessage(m);

        int lastPrintedPage = handler.printJobRef.get().progress;
        int lastPrintedCopy = handler.printJobRef.get().progress / job.getPagePerCopy();
        job.totalPrintedPage = lastPrintedPage;
        job.totalPrintedCopy = lastPrintedCopy;

        if (handler.printJobRef.get().getErrorCode() == 3) {
            // error code 3 is reported as a paper jam
            job.status = CanonPrintJob.PrintJobStatus.Failed_PaperJam;
        }
        // ensure the latest printer status is reported
        handler.reportStatus(statusCallback);
        // report job status
        m = handler.obtainMessage(CanonPrintDevice.StatusHandler.MSG_PRINT_DONE, job);
        handler.sendMessage(m);
    }

    @Override
    public void run() {
        // hand the status reporter to the handler
        Message m = handler.obtainMessage(CanonPrintDevice.StatusHandler.MSG_START_STATUS_TIMER, statusCallback);
        handler.sendMessage(m);

        // convert file list to path list
        List<String> paths = new ArrayList<String>();
        // Paths are built from a clone of job.files, so the loop walks a snapshot of the list.
        for (File f : ((ArrayList<File>) job.files.clone())) {
            paths.add(f.getAbsolutePath());
        }
        // duplex settings 1 and 65535 mean one-sided printing
        boolean isDuplex = false;
        if (jobConfig.duplexPrint == 1) {
            isDuplex = false;
        } else if (jobConfig.duplexPrint == 65535) {
            isDuplex = false;
        } else {
            isDuplex = true;
        }
        // configure page number
        int pageCountOriginal = paths.size();
        int pageCount = pageCountOriginal;
        // Two-sided jobs are rounded up to an even count: 5 files give 6 pages, 4 stay 4.
        if (isDuplex) {
            // double sided counts pages in even number
            pageCount = ((pageCountOriginal + 1) / 2) * 2;
        }
        job.pagesPerCopy = pageCount;

        // Total pages are pages per copy times jobConfig.copies.
        job.totalPage = pageCount * jobConfig.copies;
        // A cancel seen before printing still finishes the job, so the device is freed.
        if (job.canceled) {
            job.status = CanonPrintJob.PrintJobStatus.Canceled;
            finishJob();
            return;
        }
        int printed;
        try {
            printed = handler.printJobRef.get().print(printerInfo, jobConfig, paths,
                    new JobProgressListener(this, isDuplex));
        } catch (RuntimeException e) {
            // A job that could not be started still finishes, as failed.
            job.status = CanonPrintJob.PrintJobStatus.Failed;
            finishJob();
            return;
        }
        // Only a nonzero result finishes here; on zero, finishJob is left to
        // JobProgressListener.onFinished.
        if (printed != 0) {
            // statuses 4 and 5 mean the job was canceled, error code 5 an invalid configuration
            int status = handler.printJobRef.get().getStatus();
            if (status == 5
                    || status == 4) {
                job.status = CanonPrintJob.PrintJobStatus.Canceled;
            } else if (handler.printJobRef.get().getErrorCode() == 5) {
                job.status = CanonPrintJob.PrintJobStatus.Failed_InvalidConfig;
            } else {
                job.status = CanonPrintJob.PrintJobStatus.Failed;
            }

            // The cancel flag overrides any failure status derived from the printer.
            if (job.canceled) {
                job.status = CanonPrintJob.PrintJobStatus.Canceled;
            }
            finishJob();
        }
    }
}
