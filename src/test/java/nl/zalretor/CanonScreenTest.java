/*
 * Tests the Canon parts of PrintActivity: the driver gate, which hands the bundled driver APK to
 * the package installer when the plugin package is missing; the printer spinner fed by discovery;
 * and the status line driven by each printer's state. Tests start CanonStandInPrinters on
 * 127.0.5.n, open the screen with open, and print with print, which retries until a
 * PrinterAliveEvent shows that CanonPrinter took the request. The Otto subscribers log discovery,
 * status, finish and alive events into events, which count tallies. onDiscovered also applies the
 * queued changes to printers found after the first. stop finishes the screen, stops every printer
 * and waits for the SDK's static discovery thread to clear.
 */
package nl.zalretor;

import static nl.zalretor.CoreTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import jp.co.fenrovex.android.print.ij.render.CanonUpperFileRendererTest;
import jp.co.fenrovex.android.print.ij.sdk.CanonPrintDeviceBase;
import jp.co.fenrovex.bsd.ad.sdk.core.error.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import nl.zalretor.events.CanonPrinterDiscoveredEvent;
import nl.zalretor.events.PrintFinishedEvent;
import nl.zalretor.events.PrinterAliveEvent;
import nl.zalretor.events.PrinterStatusEvent;
import nl.zalretor.printer.CanonPrinter;
import nl.zalretor.statemachine.PrinterMachine;
import nl.zalretor.statemachine.WiFiMachine;
import nl.zalretor.utils.BusHolder;
import nl.zalretor.utils.Config;
import nl.zalretor.utils.FlosstickDi;
import standin.canon.CanonStandInPrinter;

/** Canon printers as the print screen shows them: the driver gate, the printer spinner and the status line. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanonScreenTest {
    private static final String SSID = "ip110series-canon5";
    /**
     * Every printer started by printer(), kept so stop can stop each one and onDiscovered can
     * match them by model name.
     */
    private final List<CanonStandInPrinter> printers = new ArrayList<>();
    /**
     * Every bus event the subscribers receive, in arrival order, read by count and the status
     * checks.
     */
    private final List<Object> events = new ArrayList<>();
    private final App app = App.getApp();
    private ActivityController<PrintActivity> controller;

    /** What befalls each printer found after the first, before its status is asked. */
    private final List<Consumer<CanonStandInPrinter>> changes = new ArrayList<>();

    /** Printer type "canon"; the device sees the printer's Wi-Fi and is on it (loopback). */
    @Before
    public void start() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("printerType", "canon").commit();
        CoreTestSupport.joinPrinterWifi(app, SSID);
        BusHolder.register(this);
    }

    @Subscribe
    public void onDiscovered(CanonPrinterDiscoveredEvent event) {
        events.add(event);
        // The list is in discovery order, so its last entry is the printer just found.
        List<CanonPrinter.PrinterItem> found = app.getCanonPrinter().getPrinterList();
        for (CanonStandInPrinter printer : printers) {
            // A change is taken only when more than one printer is listed, so the first printer
            // found is never changed. On each such event, the head of the queue is removed and
            // applied to the printer whose model matches the newest entry.
            if (found.size() > 1 && !changes.isEmpty()
                    && found.get(found.size() - 1).getDevice().getPrinterName().equals(printer.modelName)) {
                changes.remove(0).accept(printer);
            }
        }
    }

    @Subscribe
    public void onStatus(PrinterStatusEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onFinished(PrintFinishedEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onAlive(PrinterAliveEvent event) {
        events.add(event);
    }

    @After
    public void stop() {
        BusHolder.unregister(this);
        // Closing the screen stops the app's machines, whose timers would otherwise outlive the test.
        if (controller != null) {
            // finish comes before the lifecycle teardown, so the screen closes and stops the app's
            // machines.
            controller.get().finish();
            controller.pause().stop().destroy();
        }
        // Each printer is stopped, including any that a queued change already stopped.
        for (CanonStandInPrinter printer : printers) printer.stop();
        // The SDK's discovery is static and outlives this test's App: it ends here, so the next search starts.
        CanonPrintDeviceBase.stopDiscovery();
        try {
            // Polls the SDK's private static discoveryThread until it is null, so the next test's
            // search starts afresh. An interruption is ignored.
            await(() -> ReflectionHelpers.getStaticField(CanonPrintDeviceBase.class, "discoveryThread") == null, 100, 150);
        } catch (InterruptedException ignored) {
        }
    }

    private long count(Class<?> type) {
        // isInstance also counts subclasses of the given type.
        return events.stream().filter(type::isInstance).count();
    }

    /** The print screen for a two-page PDF. */
    private PrintActivity open(boolean plugin) throws Exception {
        // Without the plugin package, the screen's driver gate starts the APK install instead.
        if (plugin) {
            PackageInfo installed = new PackageInfo();
            installed.packageName = PrintActivity.CANON_PACKAGE_NAME;
            shadowOf(app.getPackageManager()).installPackage(installed);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.fromFile(CanonUpperFileRendererTest.twoPagePdf()), "application/pdf");
        controller = Robolectric.buildActivity(PrintActivity.class, intent).setup();
        return controller.get();
    }

    /** A stand-in on its own loopback address, answering the search probes of the Wi-Fi network. */
    private CanonStandInPrinter printer(int n, String model) throws Exception {
        CanonStandInPrinter printer = new CanonStandInPrinter("127.0.5." + n, NetworkUtils.getBroadcastAddress(app),
                model, new byte[]{0, 0x1e, (byte) 0x8f, 5, 5, (byte) n}, null);
        printer.start();
        printers.add(printer);
        return printer;
    }

    /** Presses "print all" until CanonPrinter takes the request (the Wi-Fi machine may restart just then). */
    private void print(Activity screen) throws InterruptedException {
        // The alive count before pressing, used to tell when this press was taken.
        long before = count(PrinterAliveEvent.class);
        FlosstickDi floss = FlosstickDi.getRootFloss();
        // At most three presses. The loop ends as soon as a new PrinterAliveEvent has arrived.
        for (int attempt = 0; attempt < 3 && count(PrinterAliveEvent.class) == before; attempt++) {
            // The print goes out once the printer is online, or its Wi-Fi is seen (the device then joins it).
            assertTrue(await(() -> screen.findViewById(R.id.button_print_all).isEnabled()
                    && (floss.get(PrinterMachine.class).isPrinterOnline()
                    || floss.get(WiFiMachine.class).getState().getValue() == WiFiMachine.State.ApAvailable), 100, 1000));
            screen.findViewById(R.id.button_print_all).performClick();
            // A short wait whose result is ignored; the loop condition decides whether to press
            // again.
            await(() -> count(PrinterAliveEvent.class) > before, 100, 100);
        }
        // Fails if none of the three presses was taken.
        assertTrue(count(PrinterAliveEvent.class) > before);
    }

    @Test
    public void driverGateAsksThePackageInstallerUntilThePluginIsThere() throws Exception {
        PrintActivity screen = open(false);
        // The first activity the screen starts is the install request.
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        byte[] asset;
        try (InputStream in = app.getAssets().open(PrintActivity.CANON_DRIVER_APK)) {
            asset = in.readAllBytes();
        }
        // The file the install intent points to must hold the same bytes as the APK asset.
        assertArrayEquals(asset, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        // The installer comes back without the package: the screen closes.
        shadowOf(screen).receiveResult(install, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void driverGatePassesWithThePlugin() throws Exception {
        PrintActivity screen = open(true);
        // Drains every intent the screen started; none of them may be an APK install.
        for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; ) {
            assertFalse("application/vnd.android.package-archive".equals(started.getType()));
        }
        assertFalse(screen.isFinishing());
    }

    @Test
    public void spinnerListsThePrintersFoundAndTheChosenOneIsPrintedOn() throws Exception {
        CanonStandInPrinter first = printer(1, "Canon5 A");
        CanonStandInPrinter second = printer(2, "Canon5 B");
        PrintActivity screen = open(true);
        Spinner spinner = screen.findViewById(R.id.spinner_printer);
        print(screen);
        // Waits until the spinner shows both printers, whose labels begin with "Canon5 ".
        assertTrue(await(() -> labels(spinner).stream().filter(label -> label.startsWith("Canon5 ")).count() == 2, 100, 1500));
        assertTrue(count(CanonPrinterDiscoveredEvent.class) >= 2);
        assertTrue(await(() -> count(PrintFinishedEvent.class) >= 1, 100, 1500));
        // Job counts after the first print, so only the second print's jobs are measured below.
        int firstJobs = first.jobs.size(), secondJobs = second.jobs.size();

        // Choosing a printer stores its hash; the next print goes to it.
        int chosen = -1;
        // Labels are the model name, then the hash in parentheses. If no label matches, chosen
        // stays -1.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((String) spinner.getItemAtPosition(i)).startsWith(second.modelName + "(")) chosen = i;
        }
        spinner.setSelection(chosen);
        // Running the main looper lets the spinner's selection listener run and store the hash.
        shadowOf(Looper.getMainLooper()).idle();
        String label = (String) spinner.getItemAtPosition(chosen);
        // The label's parenthesised part must equal the hash now stored in Config.
        assertEquals(second.modelName + "(" + Config.getPrinterHash(app) + ")", label);
        long finished = count(PrintFinishedEvent.class);
        print(screen);
        assertTrue(await(() -> count(PrintFinishedEvent.class) > finished, 100, 1500));
        // Both pages went to the chosen printer, and nothing more to the other.
        assertEquals(2, pages(second, secondJobs));
        assertEquals(firstJobs, first.jobs.size());
    }

    @Test
    public void statusLineFollowsEachPrinterState() throws Exception {
        // Five printers for four queued changes, so the first printer found stays unchanged and
        // the next four each get one change.
        for (int n = 3; n <= 7; n++) printer(n, "Canon5 " + n);
        // The first printer found takes the job and stays idle; each one found later changes first.
        changes.add(CanonStandInPrinter::stop);
        changes.add(printer -> printer.setError(2, 65535, null));
        changes.add(printer -> printer.setError(3, 4, "1000"));
        changes.add(printer -> printer.setError(3, 3, "1200"));
        PrintActivity screen = open(true);
        List<String> shown = new ArrayList<>();
        ((TextView) screen.findViewById(R.id.textView_Status)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Records each text the status line takes, since it changes again before the test
                // looks.
                shown.add(text.toString());
            }

            public void afterTextChanged(Editable text) {
            }
        });
        print(screen);
        String[] states = {app.getString(R.string.canon_idle), app.getString(R.string.canon_printing),
                app.getString(R.string.canon_paper_empty), app.getString(R.string.canon_cover_opened)};
        // The message lists what was shown, should any of the four expected texts never appear.
        assertTrue(shown.toString(), await(() -> shown.containsAll(Arrays.asList(states)), 100, 1500));
        // The switched-off printer's status request times out: it reports busy, and nothing hangs.
        String busy = app.getString(R.string.canon_busy);
        // The stopped printer never answers its status request, and the timeout must still produce
        // a busy status.
        assertTrue(await(() -> events.stream().anyMatch(event -> event instanceof PrinterStatusEvent
                && ((PrinterStatusEvent) event).getStatusText().equals(busy)), 100, 1500));
        for (Object event : events) {
            if (event instanceof PrinterStatusEvent) {
                PrinterStatusEvent status = (PrinterStatusEvent) event;
                // For every status event, isIdle must be true exactly when its text is the idle
                // text.
                assertEquals(status.getStatusText().equals(states[0]), status.isIdle());
            }
        }
        assertTrue(await(() -> count(PrintFinishedEvent.class) >= 1, 100, 1500));
    }

    @Test
    public void printerWithoutA4PaperRefusesThePrint() throws Exception {
        CanonStandInPrinter letterOnly = printer(8, "Canon5 Letter");
        // Drops the listed paper whose id is 4 from this printer.
        letterOnly.papers.removeIf(paper -> paper.id == 4);
        PrintActivity screen = open(true);
        print(screen);
        // The app prints A4 plain paper, which this printer does not list.
        assertTrue(await(() -> count(PrintFinishedEvent.class) >= 1, 100, 1500));
        // The print is refused with this toast, and the printer receives no job at all.
        assertEquals("Invalid print configuration.", ShadowToast.getTextOfLatestToast());
        assertTrue(letterOnly.jobs.isEmpty());
    }

    private static int pages(CanonStandInPrinter printer, int fromJob) {
        int pages = 0;
        // Sums the pages of the jobs from index fromJob to the end. When fromJob equals the job
        // count, the sublist is empty and the sum is 0.
        for (CanonStandInPrinter.Job job : printer.jobs.subList(fromJob, printer.jobs.size())) pages += job.pages.size();
        return pages;
    }

    private static List<String> labels(Spinner spinner) {
        List<String> labels = new ArrayList<>();
        // Each spinner item is cast to String, which assumes the adapter holds string labels.
        for (int i = 0; i < spinner.getCount(); i++) labels.add((String) spinner.getItemAtPosition(i));
        return labels;
    }
}
