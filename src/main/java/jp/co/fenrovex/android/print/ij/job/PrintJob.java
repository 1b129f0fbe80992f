/*
 * Spools a list of image files to a printer and tracks the job's state. print() turns the paths
 * into PageItems and computes the total page units used for progress. It copies printer capability
 * fields and a settings copy into PrintJobParams, then starts it with a PrintStatusCallback. That
 * callback writes status, error code and status text back into this object's package-private
 * fields while holding this object's monitor, the same lock the synchronized getters use. cancel()
 * sets a flag that print() checks before spooling and forwards to the running task if there is
 * one.
 */
package jp.co.fenrovex.android.print.ij.job;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrinterCapabilities;
import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.print.PageItem;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJobParams;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintSession;

/** Job of spool image to printer */
public class PrintJob {

    public interface PrintJobListener {
        void onProgress(float progress);
        void onFinished();
    }

    private final Context context;
    public int progress;
    PrintJobParams printTask;
    /**
     * Starts at 1. print() sets 5 when cancelled before spooling, and the callback treats 3, 5 and
     * 7 as finishing states.
     */
    int status = 1;
    int errorCode = 0;
    String statusText;
    private boolean cancelled;

    /**
     * init with application context
     * @param context Android context
     */
    public PrintJob(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        this.context = context;
    }

    /**
     * cancel print job if it is being spooled
     *
     */
    public final int cancel() {
        cancelled = true;
        // Returns -1 when no task has been started yet; the flag still blocks a later print().
        return (printTask != null && printTask.task != null) ? printTask.task.cancel() : -1;
    }

    /**
     * print spooled job using given printer and settings
     * @param printer
     * @param settings
     * @param files file path list of image pages
     * @param listener listener for printing progress
     * @return job handle to track printing progress
     */
    public final int print(PrinterCapabilities printer, PrintSettings settings, List files, PrintJobListener listener) {
        if (printer == null || settings == null) {
            throw new IllegalArgumentException("printer and settings cannot be null");
        }
        List pageItems = new ArrayList();
        // Each element must be a String path; any other type throws ClassCastException.
        for (Object file : files) {
            Uri imageFile = Uri.fromFile(new File((String) file));
            pageItems.add(new PageItem(imageFile.toString()));
        }
        int totalPages = pageItems.size();
        int duplexPrint = settings.duplexPrint;
        // Any duplexPrint other than 1 and 65535 counts two pages as one unit. For example, 5
        // files, duplexPrint 2 and 3 copies give (5+1)/2 = 3, times 3, which is 9.
        boolean pack2PagesPerRow = duplexPrint != 1 && duplexPrint != 65535;
        totalPages = pack2PagesPerRow ? (totalPages + 1) / 2 : totalPages;
        totalPages *= settings.copies;
        // This check runs before the empty-list and copies checks, so a cancelled job returns -1
        // even with bad input, and no listener is called.
        if (cancelled) {
            // cancelled before spooling started
            status = 5;
            return -1;
        } else {
            PrintSession task = new PrintSession(context);
            if (pageItems.size() == 0) {
                throw new IllegalArgumentException("files must contain at least one file");
            }
            if (settings.copies <= 0) {
                throw new IllegalArgumentException("Invalid print settings: copies must be larger than 0");
            }
            // The job id comes from a shared static counter incremented atomically.
            PrintJobParams params = new PrintJobParams(task.context, PrintSession.jobIdCounter.addAndGet(1));
            params.ipAddress = printer.ipAddress;
            params.macAddress = printer.macAddress;
            // The job gets a new PrintSettings built from settings rather than the caller's
            // object.
            params.settings = new PrintSettings(settings);
            params.pages = pageItems;
            params.modelName = printer.modelName;
            params.printerName = printer.printerName;
            params.hostEnvironment = printer.printCapability.host_environment;
            // 2 when the device reports bin info as settable, otherwise 0.
            params.binInfoMode = printer.deviceCapability.flg_bininfo_settable ? 2 : 0;
            params.supportsDateTime = printer.printCapability.support_datetime == 2;
            CLSSCapabilityResponsePrint printCapability = printer.printCapability;
            params.nextPage = printCapability.nextpage;
            params.deviceSideGuide = printCapability.device_side_guide;
            params.dvdPrintPreparation = printCapability.dvd_print_preparation;
            // The JPEG format that the device lookup stored from the capability (3 page, 2 file).
            params.jpegMode = printer.jpegMode;
            // Stored before start() so that cancel() can reach the task while spooling.
            printTask = params;
            return printTask.start(new PrintStatusCallback(this, listener, totalPages));
        }
    }

    public final synchronized int getStatus() {
        return status;
    }

    public final synchronized int getErrorCode() {
        return errorCode;
    }

    public final synchronized String getStatusText() {
        return statusText;
    }

}
