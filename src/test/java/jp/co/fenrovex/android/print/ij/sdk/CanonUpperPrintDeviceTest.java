/*
 * Tests of the device's StatusHandler and the job bookkeeping around it. notifyStatus maps
 * DeviceInfo values to a status passed to a callback. JobProgressListener turns spooler progress
 * into printed pages and copies. A job canceled before spooling still reports Canceled through the
 * callback and ends finished. Each test builds the handler on the main looper; run() is called
 * directly, and the looper is idled before assertions that depend on posted work.
 */
package jp.co.fenrovex.android.print.ij.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.android.print.ij.job.PrintJob;
import jp.co.fenrovex.android.print.ij.sdk.CanonPrintDevice.DeviceStatus;
import jp.co.fenrovex.bsd.ad.sdk.core.cache.DeviceInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrinterCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CanonUpperPrintDeviceTest {
    private static CanonPrinterStatus mapped(DeviceInfo info) {
        // The one-element array lets the anonymous callback hand its status back. It is read right
        // after notifyStatus returns, so the callback has to be called before then.
        CanonPrinterStatus[] got = new CanonPrinterStatus[1];
        CanonPrintDevice.StatusHandler.notifyStatus(info, new CanonStatusCallback() {
            public void onGotStatus(CanonPrinterStatus status) {
                got[0] = status;
            }
        });
        return got[0];
    }

    @Test
    public void printerStatusMapsToDeviceStatus() {
        // The shown mapping: (1,0) Idle, (2,0) Printing, (3,0) Canceled. With 4 or 5 first, the
        // second value picks the status: 1 Busy, 2 PaperEmpty, 3 PaperJammed, 4 CoverOpened, 8
        // GeneralError, and 9 gives Unknown.
        assertEquals(DeviceStatus.Idle, mapped(new DeviceInfo(1, 0)).getStatus());
        assertEquals(DeviceStatus.Printing, mapped(new DeviceInfo(2, 0)).getStatus());
        assertEquals(DeviceStatus.Canceled, mapped(new DeviceInfo(3, 0)).getStatus());
        assertEquals(DeviceStatus.Busy, mapped(new DeviceInfo(4, 1)).getStatus());
        assertEquals(DeviceStatus.PaperEmpty, mapped(new DeviceInfo(5, 2)).getStatus());
        assertEquals(DeviceStatus.PaperJammed, mapped(new DeviceInfo(4, 3)).getStatus());
        assertEquals(DeviceStatus.CoverOpened, mapped(new DeviceInfo(4, 4)).getStatus());
        assertEquals(DeviceStatus.GeneralError, mapped(new DeviceInfo(5, 8)).getStatus());
        assertEquals(DeviceStatus.Unknown, mapped(new DeviceInfo(4, 9)).getStatus());
        // A null DeviceInfo still reaches the callback, as Unknown.
        assertEquals(DeviceStatus.Unknown, mapped(null).getStatus());
        // The third DeviceInfo argument comes back as the support code.
        assertEquals("1003", mapped(new DeviceInfo(5, 2, "1003")).getSupportCode());
    }

    /** Two-sided counts two pages per printer page; copies are whole sets of pages. */
    @Test
    public void progressCountsPagesAndCopies() {
        Application app = RuntimeEnvironment.getApplication();
        PrintJob spooler = new PrintJob(app);
        spooler.progress = 3;
        CanonPrintDevice.StatusHandler handler = new CanonPrintDevice.StatusHandler(app, Looper.getMainLooper(), null, spooler, null);
        CanonPrintJob job = new CanonPrintJob();
        job.pagesPerCopy = 4;
        // Two-sided counting turns the spooler's 3 pages into 6 printed pages. With 4 pages per
        // copy, 6 pages make 1 whole copy.
        new JobProgressListener(new PrintJobThread(handler, null, job, new PrintSettings(), null), true).onProgress(0.5f);
        assertEquals(6, job.getTotalPrintedPage());
        assertEquals(1, job.getTotalPrintedCopy());
        assertEquals(0.6f, job.getJobProgress(), 0.001f);
    }

    /** A job cancelled before spooling still finishes, so the device is freed and the app told. */
    @Test
    public void cancelledJobFinishes() {
        Application app = RuntimeEnvironment.getApplication();
        List<CanonPrintJob.PrintJobStatus> told = new ArrayList<>();
        // Records every job status the thread reports, so the last one can be checked.
        CanonPrintCallback callback = new CanonPrintCallback() {
            public void onChangedJobStatus(CanonPrintJob job) {
                told.add(job.getStatus());
            }

            public void onChangedPrinterStatus(CanonPrintJob job, CanonPrinterStatus status) {
            }
        };
        CanonPrintDevice device = new CanonPrintDevice(app, new PrinterCapabilities());
        CanonPrintDevice.StatusHandler handler = new CanonPrintDevice.StatusHandler(app, Looper.getMainLooper(), device, new PrintJob(app), callback);
        CanonPrintJob job = new CanonPrintJob();
        job.canceled = true;
        PrintSettings settings = new PrintSettings();
        settings.copies = 1;
        settings.duplexPrint = 1;
        job.files.add(new java.io.File("page.jpg"));
        // run() executes on the test thread; idling the looper afterwards delivers the messages it
        // posted, including the final status.
        new PrintJobThread(handler, callback, job, settings, null).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CanonPrintJob.PrintJobStatus.Canceled, told.get(told.size() - 1));
        assertTrue(job.isFinished());
    }
}
