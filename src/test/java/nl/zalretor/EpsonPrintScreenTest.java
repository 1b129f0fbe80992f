package nl.zalretor;

import static nl.zalretor.printer.EpsonPrinterTest.PAGE_COLORS;
import static nl.zalretor.printer.EpsonPrinterTest.assertPageColour;
import static nl.zalretor.printer.EpsonPrinterTest.threeColourPdf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Spinner;
import android.widget.TextView;

import com.epson.isv.eprinterdriver.Ctrl.EPrintManager;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import nl.elrerex.license.server.LicenseServer;
import nl.zalretor.events.PrintFinishedEvent;
import nl.zalretor.statemachine.MetaMachine;
import nl.zalretor.statemachine.WiFiMachine;
import nl.zalretor.utils.BusHolder;
import nl.zalretor.utils.Config;
import nl.zalretor.utils.FlosstickDi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.epson.EpsonStandInPrinter;

/**
 * With printer type "epson", the print screen's buttons hand the job to MetaMachine, then
 * PrinterMachine and EpsonPrinter, which prints on the stand-in printer on loopback. The device is
 * on the printer's Wi-Fi, whose password the app has stored.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EpsonPrintScreenTest {

    private final Application app = App.getApp();
    private LicenseServer licenceServer;
    private EpsonStandInPrinter printer;
    /**
     * Set by open and used by press, so each test opens a document before pressing anything.
     */
    private PrintActivity screen;
    /** The status line's texts in turn, with "finished" where PrintFinishedEvent went out. */
    private final List<String> shown = new ArrayList<>();

    /**
     * Writes its marker into the same list the status watcher fills, so list order shows which
     * texts came before the job ended.
     */
    @Subscribe
    public void onFinished(PrintFinishedEvent event) {
        shown.add("finished");
    }

    @Before
    public void setUp() throws Exception {
        // The returned licence server is kept so tearDown can stop it.
        licenceServer = CoreTestSupport.preparePrintScreen(app, "epson");
        printer = new EpsonStandInPrinter(0, null);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(EPrintManager.ADDRESS_SETTING, printer.getAddress()).commit();
        // Marks the device as joined to the printer's network, so the job needs no password
        // prompt.
        CoreTestSupport.joinPrinterWifi(app, "DIRECT-standin");
    }

    @After
    public void tearDown() throws Exception {
        // open registers the test on the bus, so it is unregistered here before the printer and
        // server go down.
        BusHolder.unregister(this);
        printer.close();
        CoreTestSupport.stopLicenceServer(licenceServer);
    }

    /** Opens the print screen on the document and waits until its print buttons are enabled. */
    private void open(File document, String type) throws Exception {
        // A VIEW intent with an explicit MIME type, the way a shared document reaches the screen.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(document), type);
        screen = Robolectric.buildActivity(PrintActivity.class, intent).setup().get();
        BusHolder.register(this);
        ((TextView) screen.findViewById(R.id.textView_Status)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Each change appends the whole text, so a text shown twice appears twice and indexOf
            // finds its first place.
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        WiFiMachine wifi = FlosstickDi.getRootFloss().get(WiFiMachine.class);
        // Waits until both the print button is enabled and the Wi-Fi machine sees the AP joined in
        // setUp.
        assertTrue(CoreTestSupport.await(() -> screen.findViewById(R.id.button_print_all).isEnabled()
                && wifi.getState().getValue() == WiFiMachine.State.ApAvailable, 100, 300));
    }

    /** Presses the button and runs the job with its real waits until MetaMachine is Ready again. */
    private void press(int button) throws Exception {
        // Clears the texts left from opening, so the list holds only this job.
        shown.clear();
        screen.findViewById(button).performClick();
        MetaMachine meta = FlosstickDi.getRootFloss().get(MetaMachine.class);
        // Reaching Printing shows that the click got through to MetaMachine.
        assertTrue(CoreTestSupport.await(() -> meta.getState().getValue() == MetaMachine.State.Printing, 100, 50));
        // Polls for the "finished" marker; on failure the message lists every text seen.
        assertTrue(shown.toString(), CoreTestSupport.await(() -> shown.contains("finished"), 20, 4000));
        // MetaMachine must already be back in Ready once the event has arrived.
        assertEquals(MetaMachine.State.Ready, meta.getState().getValue());
    }

    @Test
    public void printsAllPagesInOrderThenOnlyTheCurrentPage() throws Exception {
        open(threeColourPdf(app), "application/pdf");
        press(R.id.button_print_all);
        // Jobs are read in arrival order, so index 0 is the print-all job.
        EpsonStandInPrinter.Job job = printer.getJobs().get(0);
        assertEquals(3, job.pages.size());
        // Each page must carry its own PDF page's colour, which checks order as well as count.
        for (int page = 0; page < 3; page++) assertPageColour(PAGE_COLORS[page], job.pages.get(page));
        List<String> expected = new ArrayList<>();
        // Progress uses integer percent, so pages 1, 2 and 3 of 3 give 100*1/3 = 33, 66 and 100.
        for (int page = 1; page <= 3; page++) expected.add(app.getString(R.string.printingNpageOfpageN, 100 * page / 3, page));
        assertTrue(shown.toString(), shown.containsAll(expected));
        // The last page's progress text must come before the finish marker.
        assertTrue(shown.toString(), shown.indexOf(expected.get(2)) < shown.indexOf("finished"));

        ((Spinner) screen.findViewById(R.id.spinner_page)).setSelection(1);
        // After the spinner moves to the second page, the single-page button is enabled again.
        assertTrue(CoreTestSupport.await(() -> screen.findViewById(R.id.button_print).isEnabled(), 100, 300));
        press(R.id.button_print);
        // The second job holds only the selected page, the second one, which is green.
        job = printer.getJobs().get(1);
        assertEquals(1, job.pages.size());
        assertPageColour(Color.GREEN, job.pages.get(0));
    }

    @Test
    public void printsAJpegAsOnePage() throws Exception {
        // A blank 40 x 30 bitmap written as a JPEG at quality 90 gives a small, valid image file.
        File jpeg = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        open(jpeg, "image/jpeg");
        press(R.id.button_print_all);
        assertEquals(1, printer.getJobs().get(0).pages.size());
        // The page received is byte for byte the file, so a JPEG is sent without re-encoding.
        assertArrayEquals(Files.readAllBytes(jpeg.toPath()), printer.getJobs().get(0).pages.get(0));
    }

    @Test
    public void withNoPrinterTheJobEndsWithPrinterNotFound() throws Exception {
        open(threeColourPdf(app), "application/pdf");
        // Closed after the screen is ready, so nothing answers at the stored address when the job
        // runs.
        printer.close();
        press(R.id.button_print_all);
        int notFound = shown.indexOf(app.getString(R.string.errorPrinterNotFound));
        // The not-found text must appear, and before the finish marker, so the job still ends with
        // PrintFinishedEvent.
        assertTrue(shown.toString(), notFound >= 0 && notFound < shown.indexOf("finished"));
    }
}
