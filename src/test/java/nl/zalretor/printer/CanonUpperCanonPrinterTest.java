package nl.zalretor.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.squareup.otto.Subscribe;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.fenrovex.android.print.ij.render.CanonUpperFileRendererTest;
import jp.co.fenrovex.bsd.ad.sdk.core.error.NetworkUtils;

import nl.zalretor.App;
import nl.zalretor.events.CanonPrinterDiscoveredEvent;
import nl.zalretor.events.PrintFinishedEvent;
import nl.zalretor.events.PrinterProgressEvent;
import nl.zalretor.events.PrinterStatusEvent;
import nl.zalretor.utils.BusHolder;
import nl.zalretor.utils.Config;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.canon.CanonStandInPrinter;

/** CanonPrinter finds the stand-in printers, shows their status, and prints on the chosen one. */
@RunWith(RobolectricTestRunner.class)
public class CanonUpperCanonPrinterTest {
    private final List<CanonStandInPrinter> printers = new ArrayList<>();
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onDiscovered(CanonPrinterDiscoveredEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onStatus(PrinterStatusEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onProgress(PrinterProgressEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onFinished(PrintFinishedEvent event) {
        events.add(event);
    }

    private CanonStandInPrinter start(Context context, int n) throws Exception {
        byte[] address = InetAddress.getLoopbackAddress().getAddress();
        address[3] += n;
        CanonStandInPrinter printer = new CanonStandInPrinter(InetAddress.getByAddress(address).getHostAddress(),
                NetworkUtils.getBroadcastAddress(context), "Stand-in " + n, new byte[]{0, 0x1e, (byte) 0x8f, 1, 2, (byte) n}, null);
        printer.start();
        printers.add(printer);
        return printer;
    }

    @After
    public void stop() {
        BusHolder.unregister(this);
        for (CanonStandInPrinter printer : printers) {
            printer.stop();
        }
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private long count(Class<?> type) {
        return events.stream().filter(type::isInstance).count();
    }

    @Test
    public void discoversShowsStatusAndPrintsOnTheChosenPrinter() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        start(app, 31);
        CanonStandInPrinter second = start(app, 32);
        BusHolder.register(this);
        CanonPrinter canon = app.getCanonPrinter();

        canon.startPrinterDiscovery(null);
        until(() -> count(CanonPrinterDiscoveredEvent.class) >= 2 && count(PrinterStatusEvent.class) >= 2);
        PrinterStatusEvent status = (PrinterStatusEvent) events.stream().filter(e -> e instanceof PrinterStatusEvent).findFirst().get();
        assertTrue(status.isIdle());
        assertEquals(app.getString(nl.zalretor.R.string.canon_idle), status.getStatusText());

        // The printer chosen on the screen is stored by its hash; CanonPrinter prints on it.
        for (CanonPrinter.PrinterItem item : canon.getPrinterList()) {
            if (item.getDevice().getPrinterName().equals(second.modelName)) {
                Config.setPrinterHash(app, item.getDevice().getDeviceHash());
            }
        }
        canon.printDocument(CanonUpperFileRendererTest.twoPagePdf().getAbsolutePath(), null);
        until(() -> count(PrintFinishedEvent.class) >= 1);
        assertTrue(count(PrinterProgressEvent.class) > 0);
        int pages = 0;
        for (CanonStandInPrinter.Job job : second.jobs) {
            pages += job.pages.size();
        }
        assertEquals(2, pages);
        assertTrue(printers.get(0).jobs.isEmpty());
    }
}
