/*
 * Runs PrintJobThread on the test thread for a two-sided job of 5 page files and 2 copies, then
 * checks the page and copy counts. The job is marked canceled before run(), and the status handler
 * built on the main looper holds a spooler whose progress is 7. Idling the looper delivers what
 * run() posted before the counts are read.
 */
package jp.co.fenrovex.android.print.ij.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;

import jp.co.fenrovex.android.print.ij.job.PrintJob;
import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrinterCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CanonPrintJobRulesTest {
    /** Two-sided, 5 pages take 3 sheets (6 pages) per copy; only whole copies count as printed. */
    @Test
    public void twoSidedPagesAndCopiesAreCounted() {
        Application app = RuntimeEnvironment.getApplication();
        PrintJob spooler = new PrintJob(app);
        // 7 printed pages are one whole copy of 6 plus one page, so 1 copy counts as printed.
        spooler.progress = 7;
        CanonPrintDevice device = new CanonPrintDevice(app, new PrinterCapabilities());
        CanonPrintDevice.StatusHandler handler = new CanonPrintDevice.StatusHandler(app, Looper.getMainLooper(), device, spooler, null);
        CanonPrintJob job = new CanonPrintJob();
        // cancelled, so it finishes with its counts before anything is spooled
        job.canceled = true;
        for (int i = 1; i <= 5; i++) job.files.add(new File("page-" + i + ".jpg"));
        PrintSettings settings = new PrintSettings();
        settings.copies = 2;
        settings.duplexPrint = 2;
        new PrintJobThread(handler, null, job, settings, null).run();
        shadowOf(Looper.getMainLooper()).idle();
        // 5 pages round up to 3 two-sided sheets, i.e. 6 pages per copy; 2 copies make 12.
        assertEquals(6, job.getPagePerCopy());
        assertEquals(12, job.getTotalPage());
        assertEquals(7, job.getTotalPrintedPage());
        assertEquals(1, job.getTotalPrintedCopy());
    }
}
