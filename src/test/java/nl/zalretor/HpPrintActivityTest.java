/*
 * Runs PrintActivity with printer type "hp" under native graphics and checks both the preview and
 * the PCL raster bytes the job writes. Output goes to a fixed USB device path on the host
 * filesystem. In most tests that path is a plain file; one test makes it a named pipe, and another
 * deletes it to show the offline status. One test sends the job to a Bluetooth device instead,
 * through a shadow that collects what its sockets receive. open stores the printer type, passes
 * destSize and monochrome as intent extras, builds the screen and drains the main looper.
 * waitForStatus polls the status line, and swipe and touch feed synthetic drags to the activity.
 * Output is counted with HpEncoderTest.walkPage, whose first figure is checked as the rows of one
 * page.
 */
package nl.zalretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.Spinner;
import android.widget.ViewAnimator;
import android.widget.TextView;

import com.hp.apdk.HpEncoderTest;
import com.hp.apdkprintservice.HpPrintServiceTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import nl.zalretor.activity.SelectPrinterActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/** With printer type "hp", PrintActivity prints through the PCL raster encoder to the USB device file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HpPrintActivityTest {
    /**
     * The device path the print job writes to. Tests create, empty, replace or delete it, so each
     * one sets the path up as it needs before use.
     */
    private static final File USB = new File("/dev/bus/usb/001/005");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Opens in colour; only the three-argument form can ask for monochrome.
     */
    private ActivityController<PrintActivity> open(Uri document, int destSize) throws Exception {
        return open(document, destSize, false);
    }

    private ActivityController<PrintActivity> open(Uri document, int destSize, boolean monochrome) throws Exception {
        // The printer type is stored before the screen is built, so it is already set while the
        // screen starts up.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("printerType", "hp").commit();
        // destSize and monochrome reach the screen as intent extras, next to the document URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, document)
                .setClass(RuntimeEnvironment.getApplication(), PrintActivity.class)
                .putExtra("destSize", destSize).putExtra("monochrome", monochrome);
        ActivityController<PrintActivity> controller = Robolectric.buildActivity(PrintActivity.class, intent).setup();
        // Idling the main looper runs the work posted during setup, so the page label and status
        // are filled in before a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Polls up to 3000 times, idling the looper and sleeping 10 ms each round, so about 30 s at
     * most. The final assert then reports the last text seen.
     */
    private static void waitForStatus(PrintActivity activity, int text) throws InterruptedException {
        TextView status = activity.findViewById(R.id.textView_Status);
        String expected = activity.getString(text);
        // contentEquals compares against the TextView's CharSequence without converting it each
        // round.
        for (int i = 0; i < 3000 && !expected.contentEquals(status.getText()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(expected, status.getText().toString());
    }

    private static String pageLabel(PrintActivity activity) {
        return ((TextView) activity.findViewById(R.id.label_PageNumber)).getText().toString();
    }

    /**
     * One second of looper time after the drag lets the slide and the page load finish before the
     * label is read.
     */
    private static void swipe(PrintActivity activity, float fromX, float toX) {
        touch(activity, fromX, toX);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(PrintActivity activity, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Four evenly spaced x positions; for 100 to 600 they are 100, 266.7, 433.3 and 600.
        float[] xs = {fromX, (2 * fromX + toX) / 3, (fromX + 2 * toX) / 3, toX};
        for (int i = 0; i < xs.length; i++) {
            // The first point is DOWN, the last UP and the two between MOVE.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events are 10 ms apart at y 300 and go straight to the activity's onTouchEvent, not
            // through a view.
            activity.onTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, xs[i], 300, 0));
        }
    }

    /** The flipper as the platform runs it: Robolectric's own shadow flips without the slide that moves the page. */
    @Implements(ViewAnimator.class)
    public static class ShadowSlidingViewAnimator extends ShadowViewGroup {
    }

    /**
     * The spinner, swipes in both directions and the zoom buttons must each keep the page label in
     * step with the page shown.
     */
    @Test
    @Config(shadows = ShadowSlidingViewAnimator.class)
    public void previewMovesBetweenPagesAndZooms() throws Exception {
        // Each number after the file gives one page, its bar starting that many points down, so
        // this PDF has two pages.
        File pdf = HpPrintServiceTest.makePdf(folder.newFile("two.pdf"), 0, 150);
        PrintActivity activity = open(Uri.fromFile(pdf), 5).get();
        assertEquals(activity.getString(R.string.pageNN, 1, 2), pageLabel(activity));
        ((Spinner) activity.findViewById(R.id.spinner_page)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.pageNN, 2, 2), pageLabel(activity));
        // A drag from left to right goes back a page, and the next one, from right to left, goes
        // forward.
        swipe(activity, 100, 600);
        assertEquals(activity.getString(R.string.pageNN, 1, 2), pageLabel(activity));
        swipe(activity, 600, 100);
        assertEquals(activity.getString(R.string.pageNN, 2, 2), pageLabel(activity));
        // A page already shown comes from its file, and the label follows it too.
        ((Spinner) activity.findViewById(R.id.spinner_page)).setSelection(0);
        // Going back to a page already shown still updates the label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.pageNN, 1, 2), pageLabel(activity));

        // The zoomable preview; its scale is read before and after each button.
        ImageViewTouch view = activity.findViewById(R.id.imageView1);
        float scale = view.getScale();
        activity.findViewById(R.id.button_zoom_in).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Zoom in raises the scale by exactly 1, within 0.01, and zoom out brings it back.
        assertEquals(scale + 1, view.getScale(), 0.01);
        activity.findViewById(R.id.button_zoom_out).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(scale, view.getScale(), 0.01);
    }

    @Test
    @Config(shadows = ShadowSlidingViewAnimator.class)
    public void aPageReachedByFlippingBackAfterAJumpIsDrawnOnce() throws Exception {
        // Four pages with bars at 0, 50, 100 and 150 points.
        File pdf = HpPrintServiceTest.makePdf(folder.newFile("four.pdf"), 0, 50, 100, 150);
        PrintActivity activity = open(Uri.fromFile(pdf), 5).get();
        ((Spinner) activity.findViewById(R.id.spinner_page)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A drag back without idling, so the loop below runs the flip's tasks one at a time.
        touch(activity, 100, 600);
        // Page 3 was not preloaded. Once it is drawn, the looper's clock moves on to later tasks.
        long end = SystemClock.uptimeMillis() + 1000;
        // Runs pending tasks one by one for up to 1000 ms of looper time, and stops early once
        // getNextScheduledTaskTime is zero, meaning nothing is queued. Each task moves SystemClock
        // forward to its time, and that movement ends the loop.
        for (int tasks = 0; SystemClock.uptimeMillis() < end && !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(); tasks++) {
            // More than 200 tasks would mean the page keeps being redrawn, which the test name
            // rules out.
            assertTrue(tasks < 200);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(activity.getString(R.string.pageNN, 3, 4), pageLabel(activity));
    }

    @Test
    public void aPictureIsOnePageAndAnUnreadablePdfShowsTheError() throws Exception {
        File png = folder.newFile("picture.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A blank 10 x 10 PNG must preview as a single page.
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("Page 1 of 1", pageLabel(open(Uri.fromFile(png), 5).get()));
        // Shared by a content URI, the picture is still a picture.
        Uri shared = Uri.parse("content://media/external/images/media/7");
        // The content resolver shadow serves the PNG's bytes for that URI, and the image type
        // comes only from the intent.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(shared, new FileInputStream(png));
        Intent share = new Intent(Intent.ACTION_VIEW).setDataAndType(shared, "image/png")
                .setClass(RuntimeEnvironment.getApplication(), PrintActivity.class);
        PrintActivity sharedScreen = Robolectric.buildActivity(PrintActivity.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The logo is hidden when the shared picture has been taken up as the document.
        assertEquals(android.view.View.GONE, sharedScreen.findViewById(R.id.ivLogo).getVisibility());
        File broken = folder.newFile("broken.pdf");
        // Text in a .pdf file makes opening fail, and the status line must say so.
        Files.write(broken.toPath(), "not a pdf".getBytes());
        PrintActivity activity = open(Uri.fromFile(broken), 5).get();
        waitForStatus(activity, R.string.errorOpeningDocument);
    }

    @Test
    public void printsAPictureAsOneRasterJob() throws Exception {
        // A white 100 x 200 picture with a red band from row 50 to row 100, so the band is 50 rows
        // tall.
        Bitmap picture = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(picture).drawRect(0, 50, 100, 100, red);
        File png = folder.newFile("picture.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The device file is replaced by an empty regular file, so afterwards it holds only this
        // job's bytes.
        USB.getParentFile().mkdirs();
        USB.delete();
        Files.write(USB.toPath(), new byte[0]);
        ActivityController<PrintActivity> controller = open(Uri.fromFile(png), 5);
        PrintActivity activity = controller.get();
        activity.findViewById(R.id.button_print_all).performClick();
        waitForStatus(activity, R.string.printJobComplete);
        controller.pause();

        // A6 at 300 dpi is 1240 x 1748; the picture sits 75 dots in, and its red band is 50 rows.
        int[] counted = HpEncoderTest.walkPage(Files.readAllBytes(USB.toPath()), 1240 * 3, null);
        // Every row of the page is counted, margins included.
        assertEquals(1748, counted[0]);
        // The second figure must equal the red band's 50 rows.
        assertEquals(50, counted[1]);
    }

    /**
     * Both jobs go through a named pipe, so print-all and print-page output can be told apart
     * piece by piece.
     */
    @Test
    public void printsEveryPageInOrderThenTheCurrentPageInMonochrome() throws Exception {
        // The device file as a pipe: each open by the app is one piece, read here in turn.
        USB.getParentFile().mkdirs();
        USB.delete();
        // mkfifo makes the path a pipe: each time the app opens and closes it, the reader sees end
        // of stream and collects one piece.
        new ProcessBuilder("mkfifo", USB.getPath()).start().waitFor();
        List<byte[]> pieces = new ArrayList<>();
        // A daemon thread reopens the pipe after each piece, for as long as the JVM runs or until
        // an exception ends it.
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    try (InputStream in = new FileInputStream(USB)) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[65536];
                        // Reads until end of stream, which comes when the writer closes its end.
                        for (int n; (n = in.read(buffer)) > 0; )
                            bytes.write(buffer, 0, n);
                        byte[] piece = bytes.toByteArray();
                        synchronized (pieces) {
                            // An open with no writes gives an empty piece, which is dropped so
                            // that pieces match pages.
                            if (piece.length > 0)
                                pieces.add(piece);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        File pdf = HpPrintServiceTest.makePdf(folder.newFile("two.pdf"), 0, 150);
        // Monochrome is set in the intent and applies to both jobs.
        ActivityController<PrintActivity> controller = open(Uri.fromFile(pdf), 5, true);
        PrintActivity activity = controller.get();
        assertEquals(activity.getString(R.string.pageNN, 1, 2),
                ((TextView) activity.findViewById(R.id.label_PageNumber)).getText().toString());

        activity.findViewById(R.id.button_print_all).performClick();
        waitForStatus(activity, R.string.printJobComplete);
        // A short real-time pause between the first job and the second press.
        Thread.sleep(200);
        // Print current page: page 1 once more.
        activity.findViewById(R.id.button_print).performClick();
        // Waits up to about 30 s for the third piece, the single-page job.
        for (int i = 0; i < 3000 && pieces.size() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        controller.pause();
        Thread.sleep(200);
        synchronized (pieces) {
            // Print all gives one piece per page, and print page adds one: three in all.
            assertEquals(3, pieces.size());
            // The 30 pt bar is at the top of page 1 and halfway down page 2 of the 300 pt pages.
            String top = "\033*r1A\033*b" + (1240 * 3) + "W";
            String first = new String(pieces.get(0), "ISO-8859-1");
            assertEquals(true, first.contains(top));
            assertEquals(false, new String(pieces.get(1), "ISO-8859-1").contains(top));
            assertEquals(true, new String(pieces.get(2), "ISO-8859-1").contains(top));
            // Every piece is a whole page of 1748 rows.
            for (byte[] page : pieces)
                assertEquals(1748, HpEncoderTest.walkPage(page, 1240 * 3, null)[0]);
            // Monochrome from the intent: the red bar prints grey.
            int row = first.indexOf(top) + top.length();
            byte[] job = pieces.get(0);
            // Dot 600, which is 1800 bytes into the row: its three bytes are not white and are all
            // equal, so the red came out grey.
            assertEquals(true, job[row + 600 * 3] != (byte) 0xFF);
            assertEquals(job[row + 600 * 3], job[row + 600 * 3 + 1]);
            assertEquals(job[row + 600 * 3 + 1], job[row + 600 * 3 + 2]);
        }
        // The pipe is removed so it does not stay at the shared path.
        USB.delete();
    }

    /** A device that gives a new socket for each connection, as a real one does; what is sent lands in received. */
    @Implements(BluetoothDevice.class)
    public static class ShadowNewSocketDevice extends ShadowBluetoothDevice {
        /**
         * Static, so it gathers bytes from every socket this shadow makes during the test.
         */
        static final ByteArrayOutputStream received = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            // A fresh socket on each call, so a second connection does not reuse the first one.
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            // The drain thread copies, byte by byte, what the app writes to the socket into
            // received, until the sink ends.
            Thread drain = new Thread(() -> {
                try (InputStream in = shadowOf(socket).getOutputStreamSink()) {
                    for (int b; (b = in.read()) >= 0; )
                        synchronized (received) {
                            received.write(b);
                        }
                } catch (Exception ignored) {
                }
            });
            drain.setDaemon(true);
            drain.start();
            return socket;
        }
    }

    @Test
    @Config(shadows = ShadowNewSocketDevice.class)
    public void printsToTheBluetoothPrinterChosenFromTheMenu() throws Exception {
        // The Bluetooth permission is granted before the screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        File png = folder.newFile("picture.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityController<PrintActivity> controller = open(Uri.fromFile(png), 5);
        PrintActivity activity = controller.get();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The item is found by its title, since the test knows only the string resource.
        for (int i = 0; i < menu.size(); i++)
            if (activity.getString(R.string.selectPrinter).equals(menu.getItem(i).getTitle().toString()))
                activity.onOptionsItemSelected(menu.getItem(i));
        // The selection screen is only recorded; its answer is fed back below.
        Intent select = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SelectPrinterActivity.class.getName(), select.getComponent().getClassName());
        // Pause, result, resume: the order in which a real return from the selection screen
        // arrives.
        controller.pause();
        // The result names a Bluetooth address and the type "Bluetooth", in the Selected and Type
        // extras.
        shadowOf(activity).receiveResult(select, Activity.RESULT_OK,
                new Intent().putExtra("Selected", "00:11:22:33:44:55").putExtra("Type", "Bluetooth"));
        controller.resume();
        // The status turns online once the chosen device has been taken up.
        waitForStatus(activity, R.string.printer_is_online);

        activity.findViewById(R.id.button_print_all).performClick();
        waitForStatus(activity, R.string.printJobComplete);
        controller.pause();
        // Gives the drain thread time to copy the last bytes.
        Thread.sleep(200);
        synchronized (ShadowNewSocketDevice.received) {
            // One full page of 1748 rows arrived over the socket.
            assertEquals(1748, HpEncoderTest.walkPage(ShadowNewSocketDevice.received.toByteArray(), 1240 * 3, null)[0]);
        }
    }

    @Test
    public void theStatusFollowsWhetherTheDeviceFileIsWritable() throws Exception {
        // No device file at the start, so the screen starts out offline.
        USB.delete();
        File png = folder.newFile("picture.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityController<PrintActivity> controller = open(Uri.fromFile(png), 5);
        PrintActivity activity = controller.get();
        waitForStatus(activity, R.string.printer_is_offline);
        // Printing stays disabled while the status is offline.
        assertEquals(false, activity.findViewById(R.id.button_print_all).isEnabled());

        USB.getParentFile().mkdirs();
        // Creating the file while the screen is open must turn the status online, so the screen
        // keeps checking the path.
        Files.write(USB.toPath(), new byte[0]);
        waitForStatus(activity, R.string.printer_is_online);
        assertEquals(true, activity.findViewById(R.id.button_print_all).isEnabled());
        controller.pause();
    }
}
