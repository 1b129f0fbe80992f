package nl.zalretor.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.epson.isv.eprinterdriver.Ctrl.EPrintManager;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nl.zalretor.App;
import nl.zalretor.events.EpsonPrinterDiscoveredEvent;
import nl.zalretor.events.PrintFinishedEvent;
import nl.zalretor.events.PrinterProgressEvent;
import nl.zalretor.events.UsbPrinterDiscoveredEvent;
import nl.zalretor.statemachine.PrinterMachine;
import nl.zalretor.utils.BusHolder;
import nl.zalretor.utils.FlosstickDi;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.epson.EpsonStandInPrinter;
import timber.log.Timber;

/** Epson jobs through EpsonPrinter, the SDK stand-in and the stand-in printer on loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EpsonPrinterTest {
    public static final int[] PAGE_COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    private App app;
    private EpsonStandInPrinter printer;
    private final List<Integer> progressPages = new ArrayList<>();
    private int finished;
    private final List<String> foundLocations = new ArrayList<>();
    private final List<Boolean> usbOnline = new ArrayList<>();

    @Subscribe
    public void onFound(EpsonPrinterDiscoveredEvent event) {
        foundLocations.add(event.getPrinter().getLocation());
    }

    @Subscribe
    public void onUsb(UsbPrinterDiscoveredEvent event) {
        usbOnline.add(event.isOnline());
    }

    @Subscribe
    public void onProgress(PrinterProgressEvent event) {
        progressPages.add(event.getTotalPages());
    }

    @Subscribe
    public void onFinished(PrintFinishedEvent event) {
        finished++;
    }

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        printer = new EpsonStandInPrinter(0, null);
        BusHolder.register(this);
    }

    @After
    public void tearDown() throws Exception {
        BusHolder.unregister(this);
        printer.close();
    }

    private void pointAtPrinter() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(EPrintManager.ADDRESS_SETTING, printer.getAddress()).commit();
    }

    /**
     * Hands the job to PrinterMachine, which passes it to EpsonPrinter, and runs it with its real
     * waits, delivering bus events, until PrintFinishedEvent has put the machine back Online.
     */
    private void print(File document, List<Integer> range, Intent intent) throws Exception {
        PrinterMachine machine = FlosstickDi.getRootFloss().get(PrinterMachine.class);
        machine.print(document.getPath(), range, intent);
        long end = System.currentTimeMillis() + 90000;
        while (!(finished > 0 && machine.isPrinterOnline()) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        boolean online = machine.isPrinterOnline();
        machine.stop();
        assertEquals(1, finished);
        assertTrue(online);
    }

    /** A three-page PDF, each page filled with one of PAGE_COLORS. */
    public static File threeColourPdf(Context context) throws Exception {
        File file = new File(context.getCacheDir(), "three.pdf");
        try (PDDocument document = new PDDocument()) {
            for (int color : PAGE_COLORS) {
                PDPage page = new PDPage(PDRectangle.A6);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.setNonStrokingColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
                    content.addRect(0, 0, page.getMediaBox().getWidth(), page.getMediaBox().getHeight());
                    content.fill();
                }
            }
            document.save(file);
        }
        return file;
    }

    public static void assertPageColour(int expected, byte[] jpeg) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(expected)) < 60
                && Math.abs(Color.green(pixel) - Color.green(expected)) < 60
                && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 60);
    }

    @Test
    public void printsEveryPdfPageInOrderWithThePreferenceSettings() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("destSize", "4")
                .putBoolean("monochrome", false).putString("borderless", "2").commit();
        pointAtPrinter();
        print(threeColourPdf(app), Collections.emptyList(), new Intent());

        EpsonStandInPrinter.Job job = printer.getJobs().get(0);
        assertTrue(job.complete);
        assertEquals(3, job.pages.size());
        for (int page = 0; page < 3; page++) assertPageColour(PAGE_COLORS[page], job.pages.get(page));
        assertEquals(Arrays.asList(0, 1, 2), progressPages);
        assertTrue(job.settings, job.settings.startsWith("size=6 media=0 quality=2 color=0 borderless=true "));
        assertTrue(job.settings, job.settings.endsWith(" pages=3"));
    }

    @Test
    public void printsOnlyTheRangeAndAJpegWithTheIntentSettings() throws Exception {
        pointAtPrinter();
        print(threeColourPdf(app), Arrays.asList(2, 0), new Intent());
        Intent intent = new Intent().putExtra("destSize", 0).putExtra("monochrome", true).putExtra("borderless", 1);
        File jpeg = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        finished = 0;
        print(jpeg, Collections.emptyList(), intent);

        List<EpsonStandInPrinter.Job> jobs = printer.getJobs();
        assertEquals(2, jobs.get(0).pages.size());
        assertPageColour(Color.BLUE, jobs.get(0).pages.get(0));
        assertPageColour(Color.RED, jobs.get(0).pages.get(1));
        assertEquals(1, jobs.get(1).pages.size());
        assertArrayEquals(Files.readAllBytes(jpeg.toPath()), jobs.get(1).pages.get(0));
        assertTrue(jobs.get(1).settings, jobs.get(1).settings.startsWith("size=1 media=0 quality=2 color=1 borderless=false "));
    }

    @Test
    public void printerMachineFindsTheUsbPrinterAndGoesOnline() throws Exception {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1208, 183, 7, 1, 2, "EPSON", "Printer",
                "1.0", new android.hardware.usb.UsbConfiguration[0], "X1", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Default());
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        PrinterMachine machine = FlosstickDi.getRootFloss().get(PrinterMachine.class);
        machine.start();
        long end = System.currentTimeMillis() + 10000;
        while (!machine.isPrinterOnline() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        boolean online = machine.isPrinterOnline();
        machine.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(online);
        assertEquals(Collections.singletonList("USB"), foundLocations);
        assertEquals(Arrays.asList(false, true), usbOnline);
    }

    @Test
    public void resultCodesGiveTheirTexts() {
        List<String> logged = new ArrayList<>();
        Timber.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                logged.add(message);
            }
        });
        EpsonPrinter epson = app.getEpsonPrinter();
        for (int code : new int[] {131073, 131075, 131076, EPrintManager.ERR_COMMUNICATION}) epson.onPrintFinished(code);
        Timber.uprootAll();
        assertTrue(logged.containsAll(Arrays.asList("Printed successfully", "Print cancelled by user",
                "Print stopped at the printer", "Printer error")));
    }
}
