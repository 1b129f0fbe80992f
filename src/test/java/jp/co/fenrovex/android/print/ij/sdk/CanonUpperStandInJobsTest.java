package jp.co.fenrovex.android.print.ij.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import jp.co.fenrovex.android.print.ij.render.CanonUpperFileRendererTest;
import jp.co.fenrovex.android.print.ij.sdk.CanonPrintDevice.DeviceStatus;
import jp.co.fenrovex.android.print.ij.sdk.CanonPrintJob.Configuration;
import jp.co.fenrovex.bsd.ad.sdk.core.error.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.canon.CanonStandInPrinter;

/** The SDK's jobs against the stand-in printer on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CanonUpperStandInJobsTest {
    /**
     * A new printer is made for every test in start, so jobs, errors and the power-off flag never
     * carry over between tests.
     */
    private CanonStandInPrinter printer;
    private Application app;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Unlike the discovery test's printer, this one is given no broadcast address; the device
        // reaches it only by its direct address.
        printer = new CanonStandInPrinter("127.0.0.1", null, "Stand-in 1", new byte[]{0, 0x1e, (byte) 0x8f, 1, 2, 3}, null);
        printer.start();
    }

    @After
    public void stop() {
        // @After runs even when a test fails, so the printer is stopped whatever the outcome.
        printer.stop();
    }

    /**
     * Polls up to 600 times with 100 ms sleeps, about 60 s in all. In PAUSED looper mode, posted
     * callbacks run only when the test idles the main looper, so each round idles it first. The
     * final assertTrue evaluates the condition once more and fails the test if it is still false.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * getStatus must return true, meaning the request was accepted; the callback then fills got on
     * a later looper turn, and only its DeviceStatus is returned.
     */
    private DeviceStatus status(CanonPrintDeviceBase device) throws InterruptedException {
        AtomicReference<CanonPrinterStatus> got = new AtomicReference<>();
        assertTrue(device.getStatus(new CanonStatusCallback() {
            public void onGotStatus(CanonPrinterStatus status) {
                got.set(status);
            }
        }));
        until(() -> got.get() != null);
        return got.get().getStatus();
    }

    /**
     * Every job is plain, bordered, monochrome, simplex, one copy, so a capability check on it
     * depends only on the paper size passed in.
     */
    private static CanonPrintJob job(int paperSize) {
        CanonPrintJob job = new CanonPrintJob();
        job.setPrintConfiguration(Configuration.MediaType, CanonPrintParams.MEDIATYPE_Plain);
        job.setPrintConfiguration(Configuration.PaperSize, paperSize);
        job.setPrintConfiguration(Configuration.Borderless, CanonPrintParams.BORDERTYPE_Bordered);
        job.setPrintConfiguration(Configuration.ColorMode, CanonPrintParams.COLORMODE_Monochrome);
        job.setPrintConfiguration(Configuration.Duplex, CanonPrintParams.DUPLEXMODE_Simplex);
        job.setPrintConfiguration(Configuration.Copies, 1);
        return job;
    }

    @Test
    public void findStatusCapabilitiesAndPrint() throws Exception {
        CanonPrintDeviceBase device = CanonPrintDeviceBase.createPrinter(app, InetAddress.getByName("127.0.0.1"));
        assertNotNull(device);
        assertTrue(device.isReadyDevice());
        assertTrue(device.prepare());

        // The error pairs map to statuses as asserted: (3, 4, "1000") gives PaperEmpty and (3, 3,
        // "1200") gives CoverOpened; clearError restores Idle for the print that follows.
        assertEquals(DeviceStatus.Idle, status(device));
        printer.setError(3, 4, "1000");
        assertEquals(DeviceStatus.PaperEmpty, status(device));
        printer.setError(3, 3, "1200");
        assertEquals(DeviceStatus.CoverOpened, status(device));
        printer.clearError();

        assertTrue(device.isPrintableConfiguration(job(CanonPrintParams.PAPERSIZE_A4)));
        // Paper size 2 is refused by this printer, so the same job fails the check only because of
        // its size.
        assertFalse(device.isPrintableConfiguration(job(2)));
        // A4 bordered is reported as 2400 x 3425; the pages received below are 2399 x 3424, one
        // pixel less in each direction.
        assertEquals(new Point(2400, 3425), device.getPrintSize(CanonPrintParams.PAPERSIZE_A4, CanonPrintParams.BORDERTYPE_Bordered));

        CanonPrintJob job = job(CanonPrintParams.PAPERSIZE_A4);
        job.setPrintFile(CanonUpperFileRendererTest.twoPagePdf(), 3, 2);
        AtomicReference<CanonPrintJob> last = new AtomicReference<>();
        assertTrue(device.print(job, new CanonPrintCallback() {
            public void onChangedJobStatus(CanonPrintJob changed) {
                last.set(changed);
            }

            public void onChangedPrinterStatus(CanonPrintJob changed, CanonPrinterStatus status) {
            }
        }));
        // Waits for a callback that reports a finished job, then checks the job's own status
        // rather than the callback's copy.
        until(() -> last.get() != null && last.get().isFinished());
        assertEquals(CanonPrintJob.PrintJobStatus.Succeeded, job.getStatus());
        List<byte[]> pages = new ArrayList<>();
        // The printer may record the print as more than one job, so the pages are gathered across
        // all of them before counting.
        for (CanonStandInPrinter.Job received : printer.jobs) {
            pages.addAll(received.pages);
        }
        assertEquals(2, pages.size());
        BufferedImage first = ImageIO.read(new ByteArrayInputStream(pages.get(0)));
        assertEquals(2399, first.getWidth());
        assertEquals(3424, first.getHeight());
        // The two pages differ byte for byte, so each PDF page was rendered on its own and not
        // sent twice.
        assertFalse(Arrays.equals(pages.get(0), pages.get(1)));

        AtomicReference<CanonPrintDeviceBase.ControlResult> off = new AtomicReference<>();
        // The callback receives both the command and its result; only the result is kept.
        device.execControlCommand(CanonPrintDeviceBase.ControlCommand.PowerOff, (command, result) -> off.set(result));
        until(() -> off.get() != null);
        assertEquals(CanonPrintDeviceBase.ControlResult.Succeeded, off.get());
        assertTrue(printer.poweredOff);
    }

    @Test
    public void discoveryThatFindsAPrinterFinishesAsFound() throws Exception {
        // The shadow Wi-Fi gets the loopback address first, because getBroadcastAddress(app) on
        // the next lines reads that connection to derive the printer's broadcast address.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        CanonStandInPrinter found = new CanonStandInPrinter("127.0.0.41", NetworkUtils.getBroadcastAddress(app), "Stand-in 41",
                new byte[]{0, 0x1e, (byte) 0x8f, 1, 2, 41}, null);
        found.start();
        AtomicReference<Boolean> finished = new AtomicReference<>();
        try {
            assertTrue(CanonPrintDeviceBase.startDiscovery(app, new CanonDiscoveryCallback() {
                public void onFoundPrinter(CanonPrintDeviceBase device) {
                }

                public void onFinished(Boolean any) {
                    finished.set(any);
                }
            }));
            until(() -> finished.get() != null);
        } finally {
            // Stopped in finally so the extra printer is released even when discovery times out.
            found.stop();
        }
        // The test reads the Boolean passed to onFinished as true when discovery found a printer.
        assertTrue(finished.get());
    }
}
