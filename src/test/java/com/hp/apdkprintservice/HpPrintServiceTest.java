/*
 * Robolectric tests, with native graphics, that run APDKPrintService against an in-memory stream
 * and check the PCL rows it writes. The service works asynchronously and reports through a Handler
 * on the main looper. messages collects the text of each message, and waitFor idles that looper
 * until an expected one such as "EndPrinting" arrives. Pages come from a Bitmap overlay or from
 * PDFs built with PDFBox in makePdf. rows() lists the page row by row, and the encoder test's
 * walkPage checks the totals. The last test sends a job file over a Bluetooth RFCOMM socket and
 * reads what was written from the socket's output sink.
 */
package com.hp.apdkprintservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hp.apdk.HpEncoderTest;
import com.hp.apdk.PAPER_SIZE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** APDKPrintService turns a picture and PDF pages into PCL raster jobs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class HpPrintServiceTest {
    /**
     * TemporaryFolder gives each test fresh files and deletes them when the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message text arrives as msg.obj and is cast to String.
            messages.add((String) msg.obj);
        }
    };

    private void waitFor(String message) throws InterruptedException {
        // Up to 3000 rounds of 10 ms, about 30 s in all. Each round idles the main looper so
        // queued messages reach handleMessage while the service works.
        for (int i = 0; i < 3000 && !messages.contains(message); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Putting the collected messages in the failure text shows what did arrive.
        assertTrue(messages.toString(), messages.contains(message));
    }

    /** A PDF of 200 x 300 pt pages with a red bar at the given heights from the top. */
    public static File makePdf(File file, int... barTops) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            for (int top : barTops) {
                PDPage page = new PDPage(new PDRectangle(200, 300));
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.setNonStrokingColor(1f, 0f, 0f);
                    // PDF coordinates grow upward from the bottom, so a 30 pt bar whose top is
                    // `top` pt below the page top starts at 300 - top - 30. For top 150 the bar
                    // spans y 120 to 150.
                    content.addRect(0, 300 - top - 30, 200, 30);
                    content.fill();
                }
            }
            doc.save(file);
        }
        return file;
    }

    /** The rows of the page: null for a blank one, else the RGB bytes. */
    private static List<byte[]> rows(byte[] job) {
        String s = new String(job, java.nio.charset.StandardCharsets.ISO_8859_1);
        List<byte[]> rows = new ArrayList<>();
        // 5 is the length of "\033*r1A", so parsing starts at the first row command.
        int at = s.indexOf("\033*r1A") + 5;
        while (s.startsWith("\033*b", at)) {
            int end = at + 3;
            while (Character.isDigit(s.charAt(end)))
                end++;
            int n = Integer.parseInt(s.substring(at + 3, end));
            if (s.charAt(end) == 'Y') {
                // A Y run of n rows becomes n null entries, keeping list index equal to row
                // number.
                rows.addAll(Collections.nCopies(n, (byte[]) null));
                at = end + 1;
            } else {
                // A W command's n bytes follow the letter directly; they are copied as the row's
                // RGB data.
                rows.add(Arrays.copyOfRange(job, end + 1, end + 1 + n));
                at = end + 1 + n;
            }
        }
        return rows;
    }

    /** Red, in either byte order of the native bitmap (RGB on devices, BGR under Robolectric). */
    private static void assertRed(byte[] row, int x) {
        // Green must be 0. One of the outer bytes must be 0xFF (the OR) while the other is 0 (the
        // AND). That accepts red as either RGB or BGR.
        assertEquals(0, row[x * 3 + 1]);
        assertEquals(0xFF, (row[x * 3] | row[x * 3 + 2]) & 0xFF);
        assertEquals(0, row[x * 3] & row[x * 3 + 2]);
    }

    @Test
    public void aPictureGivesDataRowsWhereItIsNotWhite() throws Exception {
        Bitmap picture = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // The red band covers picture rows 50 to 99 across the full 100-pixel width.
        new Canvas(picture).drawRect(0, 50, 100, 100, red);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        APDKPrintService service = new APDKPrintService(out, handler);
        service.StartJob(1, PAPER_SIZE.A6.getValue(), PageOrientation.AUTOMATIC, PageScaling.NOSCALING, false);
        // The Rect's left and top, 75 and 75, place the picture's top-left corner on the page.
        service.AddPage(new OverlayInfo[] { new OverlayBitmap(new Rect(75, 75, 0, 0), null, picture) }, false);
        service.EndJob();
        service.EndPrinting();
        waitFor("EndPrinting");
        assertFalse(messages.contains("Failure"));

        // The rows add up to A6's 1748, but only the 50 red rows are data. White picture rows are
        // skipped like empty paper.
        int[] counted = HpEncoderTest.walkPage(out.toByteArray(), 1240 * 3, null);
        assertEquals(1748, counted[0]);
        assertEquals(50, counted[1]);
        List<byte[]> rows = rows(out.toByteArray());
        // Picture row 50 lands on page row 125. Rows 124 and 175 are just outside the band, so
        // both are skipped.
        byte[] row = rows.get(75 + 50);
        assertEquals(null, rows.get(75 + 49));
        assertEquals(null, rows.get(75 + 100));
        // Pixel 74 is white (green 0xFF), pixels 75 to 174 are the red 100-pixel picture, and
        // pixel 175 is white again.
        assertEquals((byte) 0xFF, row[74 * 3 + 1]);
        assertRed(row, 75);
        assertRed(row, 174);
        assertEquals((byte) 0xFF, row[175 * 3 + 1]);
    }

    @Test
    public void aPictureTurnedTo270KeepsItsLeftOffset() throws Exception {
        Bitmap picture = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        APDKPrintService service = new APDKPrintService(out, handler);
        service.StartJob(1, PAPER_SIZE.A6.getValue(), PageOrientation.LANDSCAPE_CC270, PageScaling.NOSCALING, false);
        service.AddPage(new OverlayInfo[] { new OverlayBitmap(new Rect(300, 75, 0, 0), null, picture) }, false);
        // EndPrinting alone, with no EndJob, still leaves the whole page in out.
        service.EndPrinting();
        waitFor("EndPrinting");
        // Turned left, the 100 pixel wide picture ends 300 rows above the bottom of the 1748 row page.
        List<byte[]> rows = rows(out.toByteArray());
        // Turned to 270, the picture's 100 columns become rows 1348 to 1447 (1748 - 300 - 100 =
        // 1348), and its 200 rows become x 75 to 274.
        assertEquals(null, rows.get(1347));
        assertRed(rows.get(1348), 75);
        assertRed(rows.get(1447), 274);
    }

    @Test
    public void aSecondJobLeavesTheFirstJobsQueuedPageInColour() throws Exception {
        String pdf = makePdf(folder.newFile("one.pdf"), 150).getPath();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        APDKPrintService service = new APDKPrintService(out, handler);
        service.StartJob(1, PAPER_SIZE.A6.getValue(), PageOrientation.PORTRAIT, PageScaling.FITPAGE, false);
        // RenderPDF queues the page. The second StartJob, with another orientation and the last
        // argument true, comes before that page is written.
        service.RenderPDF(pdf, null);
        service.StartJob(1, PAPER_SIZE.A6.getValue(), PageOrientation.LANDSCAPE_CC90, PageScaling.FITPAGE, true);
        service.EndPrinting();
        waitFor("EndPrinting");
        assertFalse(messages.contains("Failure"));
        // FITPAGE maps 300 pt onto 1748 rows, so the bar at 150 to 180 pt lands on about rows 874
        // to 1049. Row 1000 at x 600 is inside it and must still be red.
        assertRed(rows(out.toByteArray()).get(1000), 600);
    }

    @Test
    public void eachPdfPageIsItsOwnJobAndMonochromeGreysIt() throws Exception {
        String pdf = makePdf(folder.newFile("two.pdf"), 0, 150).getPath();
        List<List<byte[]>> pages = new ArrayList<>();
        for (int page = 0; page < 2; page++) {
            messages.clear();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            APDKPrintService service = new APDKPrintService(out, handler);
            // Only the second page's job passes true as the last argument; the first prints in
            // colour.
            service.StartJob(1, PAPER_SIZE.A6.getValue(), PageOrientation.PORTRAIT, PageScaling.FITPAGE, page == 1);
            // One 0-based page index per job, so each page makes its own single-page job.
            service.RenderPDF(pdf, Collections.singletonList(page));
            service.EndJob();
            service.EndPrinting();
            waitFor("EndPrinting");
            assertFalse(messages.contains("Failure"));
            assertEquals(1748, HpEncoderTest.walkPage(out.toByteArray(), 1240 * 3, null)[0]);
            pages.add(rows(out.toByteArray()));
        }
        // The 300 pt page fits the 1748 rows: the 30 pt bar is 175 rows, at the top of page 1 and halfway down page 2.
        assertRed(pages.get(0).get(20), 600);
        assertEquals(null, pages.get(0).get(1000));
        assertEquals(null, pages.get(1).get(20));
        byte[] grey = pages.get(1).get(1000);
        // A greyed pixel is not white and has equal R, G and B.
        assertTrue(grey[600 * 3] != (byte) 0xFF);
        assertEquals(grey[600 * 3], grey[600 * 3 + 1]);
        assertEquals(grey[600 * 3 + 1], grey[600 * 3 + 2]);
    }

    @Test
    public void sendDataCopiesTheJobOverTheSppSocket() throws Exception {
        // Grants BLUETOOTH_CONNECT to the app, the runtime permission Android requires for
        // connecting to a Bluetooth device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        byte[] job = new byte[2000];
        // A fixed seed gives the same 2000 arbitrary bytes on every run, so any corruption shows
        // as a mismatch.
        new java.util.Random(4).nextBytes(job);
        File file = folder.newFile("tmp.prn");
        Files.write(file.toPath(), job);
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Reads the socket's output sink until end of stream on its own thread, so the bytes are
        // taken in while SendData writes.
        Thread drain = new Thread(() -> {
            try (InputStream in = shadowOf(socket).getOutputStreamSink()) {
                for (int b; (b = in.read()) >= 0; )
                    received.write(b);
            } catch (Exception ignored) {
            }
        });
        drain.start();
        // The print stream is null here because SendData reads the job from the file path. The
        // callback posts "next page" so waitFor can tell the send has finished.
        new APDKPrintService(null, handler).SendData(file.getPath(), "00:11:22:33:44:55", "Bluetooth",
                () -> handler.sendMessage(handler.obtainMessage(0, "next page")));
        waitFor("next page");
        // Waits up to 5 s for the drain thread to reach end of stream before the bytes are
        // compared.
        drain.join(5000);
        assertTrue(Arrays.equals(job, received.toByteArray()));
    }
}
