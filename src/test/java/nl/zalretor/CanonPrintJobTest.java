/*
 * End-to-end tests that print a document from PrintActivity with printer type "canon" to a
 * CanonStandInPrinter on a loopback address, which records the jobs, commands and pages it
 * receives. start grants permissions, stores the printer type, joins the printer's Wi-Fi, installs
 * the Canon plugin package so the screen's driver gate passes, starts the printer and registers on
 * the Otto bus so onFinished can count PrintFinishedEvent. Each test calls print, which finds the
 * printer, stores its hash, opens the screen, records status texts and presses Print all. It then
 * waits on done and inspects pages(). stop undoes this in reverse and waits for the SDK's static
 * discovery thread to clear.
 */
package nl.zalretor;

import static nl.zalretor.CoreTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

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

import nl.zalretor.events.PrintFinishedEvent;
import nl.zalretor.printer.CanonPrinter;
import nl.zalretor.statemachine.MetaMachine;
import nl.zalretor.statemachine.PrinterMachine;
import nl.zalretor.statemachine.WiFiMachine;
import nl.zalretor.utils.BusHolder;
import nl.zalretor.utils.Config;
import nl.zalretor.utils.FlosstickDi;
import standin.canon.CanonStandInPrinter;

/** Issue 6: a document printed from the print screen with printer type "canon" on the stand-in printer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanonPrintJobTest {
    private static final String SSID = "ip110series-canon6";
    /**
     * print and standIn use this name to pick this test's printer out of every printer that
     * answers the search.
     */
    private static final String MODEL = "Stand-in canon6";
    private final App app = App.getApp();
    /**
     * Synchronized because the status watcher adds to it while await conditions read it.
     */
    private final List<String> screenTexts = Collections.synchronizedList(new ArrayList<>());
    /**
     * Incremented by onFinished, and compared against job counts in done and in the tests.
     */
    private int finished;
    private CanonStandInPrinter printer;
    private ActivityController<PrintActivity> controller;

    /**
     * Otto calls this for each PrintFinishedEvent once start has registered the test.
     */
    @Subscribe
    public void onFinished(PrintFinishedEvent event) {
        finished++;
    }

    @Before
    public void start() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        // commit writes synchronously, so the type is stored before any screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("printerType", "canon").commit();
        // The device is on the printer's Wi-Fi (this machine), whose password the app has stored.
        CoreTestSupport.joinPrinterWifi(app, SSID);
        // A package with the Canon plugin's name lets the screen's driver gate pass without asking
        // for an install.
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = PrintActivity.CANON_PACKAGE_NAME;
        shadowOf(app.getPackageManager()).installPackage(plugin);
        // The printer's loopback address and byte array are distinct from the ones CanonScreenTest
        // starts with.
        printer = new CanonStandInPrinter("127.0.6.1", NetworkUtils.getBroadcastAddress(app), MODEL,
                new byte[]{0, 0x1e, (byte) 0x8f, 6, 6, 1}, null);
        printer.start();
        // Registered last, so onFinished counts only events from this test's prints.
        BusHolder.register(this);
    }

    @After
    public void stop() {
        BusHolder.unregister(this);
        // controller stays null when a test fails before print opened the screen.
        if (controller != null) controller.pause().stop().destroy();
        printer.stop();
        // The SDK's discovery is static and outlives this test's App: it ends here, so the next search starts.
        CanonPrintDeviceBase.stopDiscovery();
        try {
            // Polls the SDK's private static discoveryThread until it is null. An interruption is
            // swallowed so teardown still finishes.
            await(() -> ReflectionHelpers.getStaticField(CanonPrintDeviceBase.class, "discoveryThread") == null, 100, 150);
        } catch (InterruptedException ignored) {
        }
    }

    private CanonPrinter.PrinterItem standIn() {
        // Iterates over a copy because discovery can add items while this loop runs. It returns
        // null until the printer named MODEL is listed.
        for (CanonPrinter.PrinterItem item : new ArrayList<>(app.getCanonPrinter().getPrinterList()))
            if (MODEL.equals(item.getDevice().getPrinterName())) return item;
        return null;
    }

    /** Opens the print screen for the document and presses Print all once it can be pressed. */
    private PrintActivity print(File document, String type, Intent extras) throws Exception {
        // The stand-in was found and chosen before (its hash stored), its status given before the
        // screen opens; other stand-ins on this machine may answer the search too.
        app.getCanonPrinter().startPrinterDiscovery(null);
        // Waits until the printer is listed and has reported a status.
        assertTrue(await(() -> standIn() != null && standIn().getStatus() != null, 100, 600));
        // The stored hash makes the screen treat this printer as the chosen one when it opens.
        Config.setPrinterHash(app, standIn().getDevice().getDeviceHash());
        // A condition that never holds makes this call only a pause.
        await(() -> false, 100, 5);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(document), type).putExtras(extras);
        // setup runs the activity through create, start and resume, so the screen is live when it
        // returns.
        controller = Robolectric.buildActivity(PrintActivity.class, intent).setup();
        PrintActivity screen = controller.get();
        ((TextView) screen.findViewById(R.id.textView_Status)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                screenTexts.add(s.toString());
            }
        });
        pressPrint(screen);
        return screen;
    }

    /** Presses Print all once the screen offers it and the printer's Wi-Fi is seen. */
    private static void pressPrint(PrintActivity screen) throws InterruptedException {
        WiFiMachine wifi = FlosstickDi.getRootFloss().get(WiFiMachine.class);
        // Waits until Print all is enabled and the Wi-Fi machine sees the printer's network or is
        // connected to it. Only then is the click pressed.
        assertTrue(await(() -> screen.findViewById(R.id.button_print_all).isEnabled()
                && (wifi.getState().getValue() == WiFiMachine.State.ApAvailable
                || wifi.getState().getValue() == WiFiMachine.State.Connected), 100, 1500));
        screen.findViewById(R.id.button_print_all).performClick();
    }

    private boolean done(int jobs) {
        // Both conditions are needed: the finish event can arrive before MetaMachine is back in
        // Ready, and a test that looked earlier would race the next job.
        return finished >= jobs && FlosstickDi.getRootFloss().get(MetaMachine.class).getState().getValue() == MetaMachine.State.Ready;
    }

    /** The pages the stand-in received, job after job. */
    private List<byte[]> pages() {
        List<byte[]> pages = new ArrayList<>();
        // Copies the job list because the printer adds to it from its own thread. Pages are
        // concatenated in the order the printer received the jobs.
        for (CanonStandInPrinter.Job job : new ArrayList<>(printer.jobs)) pages.addAll(job.pages);
        return pages;
    }

    private static BufferedImage image(byte[] jpeg) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(jpeg));
    }

    private static boolean dark(BufferedImage image, double x, double y) {
        // Coordinates are fractions of the image. For example, on a 2399 by 3424 page, (0.5, 0.25)
        // samples pixel (1199, 856), and a red value below 100 counts as dark.
        return new Color(image.getRGB((int) (x * image.getWidth()), (int) (y * image.getHeight()))).getRed() < 100;
    }

    private static File jpeg() throws Exception {
        // A 200 by 300 picture with only its top 100 rows filled, written as a JPEG to the cache
        // directory.
        BufferedImage picture = new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB);
        picture.getGraphics().fillRect(0, 0, 200, 100);
        File file = new File(App.getApp().getCacheDir(), "photo.jpg");
        ImageIO.write(picture, "jpg", file);
        return file;
    }

    @Test
    public void printsAPdfPageByPageAtThePrintSize() throws Exception {
        PrintActivity screen = print(CanonUpperFileRendererTest.twoPagePdf(), "application/pdf", new Intent());
        // Waits up to the long limit, since rendering and sending two pages take time.
        assertTrue(await(() -> done(1), 100, 3000));
        // PrintFinishedEvent comes once, also when a progress report is still queued.
        await(() -> false, 100, 20);
        assertEquals(1, finished);

        // Every page is one JPEG at A4's print area; the SDK sends the last page first.
        List<byte[]> pages = pages();
        assertEquals(2, pages.size());
        // The SDK sends the last page first, so index 0 holds the PDF's second page.
        BufferedImage second = image(pages.get(0)), first = image(pages.get(1));
        // 2399 by 3424 is the A4 print area the pages are rendered at.
        assertEquals(2399, first.getWidth());
        assertEquals(3424, first.getHeight());
        // The first PDF page is dark in its top half only, and the second page in its bottom half
        // only.
        assertTrue(dark(first, 0.5, 0.25) && !dark(first, 0.5, 0.75));
        assertTrue(!dark(second, 0.5, 0.25) && dark(second, 0.5, 0.75));

        // The status line must have shown this progress text, formatted with 100 and 3, at some
        // point, and it is empty again once the job is done.
        assertTrue(screenTexts.contains(screen.getString(R.string.printingNpageOfpageN, 100, 3)));
        assertEquals("", ((TextView) screen.findViewById(R.id.textView_Status)).getText().toString());
        // After the job, the printer machine is back Online.
        assertEquals(PrinterMachine.State.Online, FlosstickDi.getRootFloss().get(PrinterMachine.class).getState().getValue());
    }

    @Test
    public void printsAJpegAsOnePage() throws Exception {
        File photo = jpeg();
        print(photo, "image/jpeg", new Intent());
        assertTrue(await(() -> done(1), 100, 3000));
        assertEquals(1, pages().size());
        // A JPEG is sent byte for byte as it was on disk, not re-rendered.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), pages().get(0));
    }

    /** Colour from the preferences and orientation from the intent; scaling always fits the page. */
    @Test
    public void settingsReachTheJobAndTheRenderer() throws Exception {
        // With monochrome off, the job's commands must carry colormode 1.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("monochrome", false).commit();
        print(CanonUpperFileRendererTest.twoPagePdf(), "application/pdf",
                new Intent().putExtra("destOrient", 2).putExtra("destScaling", 0));
        assertTrue(await(() -> done(1), 100, 3000));
        // Reads the command text of the most recent job.
        String commands = printer.jobs.get(printer.jobs.size() - 1).commands.toString();
        assertTrue(commands.contains("<colormode>1</colormode>"));
        // Landscape turns the upright first page: its dark top half lies on the left.
        BufferedImage first = image(pages().get(1));
        // The page keeps the portrait height of 3424, while its content is turned: the dark half
        // moves from the top to the left.
        assertEquals(3424, first.getHeight());
        assertTrue(dark(first, 0.25, 0.5) && !dark(first, 0.75, 0.5));
    }

    @Test
    public void paperEmptyDuringTheJobIsShownAndTheJobEndsWhenPaperIsBack() throws Exception {
        PrintActivity screen = print(jpeg(), "image/jpeg", new Intent());
        // Waits until the single page has arrived, so the error below lands while the job is still
        // open.
        assertTrue(await(() -> pages().size() == 1, 100, 3000));
        // This error must make the screen show the paper-empty text, and the job must not count as
        // done while it lasts.
        printer.setError(3, 4, "1000");
        String paperEmpty = screen.getString(R.string.canon_paper_empty);
        assertTrue(await(() -> screenTexts.contains(paperEmpty), 100, 600));
        assertFalse(done(1));
        printer.clearError();
        assertTrue(await(() -> done(1), 100, 3000));
        CanonStandInPrinter.Job job = printer.jobs.get(printer.jobs.size() - 1);
        // After the error clears, the same job ends normally rather than being cancelled.
        assertTrue(job.ended && !job.cancelled);
    }

    @Test
    public void cancelEndsTheJobAndTheNextOneIsTaken() throws Exception {
        PrintActivity screen = print(jpeg(), "image/jpeg", new Intent());
        assertTrue(await(() -> pages().size() == 1, 100, 3000));
        // The job is cancelled after its page has arrived, while the session is still open.
        app.getCanonPrinter().cancelJob();
        assertTrue(await(() -> done(1), 100, 3000));
        // The session closes, and the stand-in drops the open job.
        assertTrue(await(() -> printer.jobs.get(printer.jobs.size() - 1).cancelled, 100, 100));
        // Exactly one finish event comes for the cancelled job.
        assertEquals(1, finished);

        // The same screen prints again, and the second job must end normally with its one page.
        pressPrint(screen);
        assertTrue(await(() -> done(2), 100, 3000));
        CanonStandInPrinter.Job next = printer.jobs.get(printer.jobs.size() - 1);
        assertTrue(next.ended && !next.cancelled && next.pages.size() == 1);
    }
}
