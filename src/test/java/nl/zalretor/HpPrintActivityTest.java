package nl.zalretor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.hp.apdk.HpEncoderTest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** With printer type "hp", PrintActivity prints through the PCL raster encoder to the USB device file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HpPrintActivityTest {
    private static final File USB = new File("/dev/bus/usb/001/005");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<PrintActivity> open(Uri document, int destSize) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("printerType", "hp").commit();
        USB.getParentFile().mkdirs();
        Files.write(USB.toPath(), new byte[0]);
        Intent intent = new Intent(Intent.ACTION_VIEW, document)
                .setClass(RuntimeEnvironment.getApplication(), PrintActivity.class)
                .putExtra("destSize", destSize);
        ActivityController<PrintActivity> controller = Robolectric.buildActivity(PrintActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void waitForStatus(PrintActivity activity, int text) throws InterruptedException {
        TextView status = activity.findViewById(R.id.textView_Status);
        String expected = activity.getString(text);
        for (int i = 0; i < 3000 && !expected.contentEquals(status.getText()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(expected, status.getText().toString());
    }

    @Test
    public void printsAPictureAsOneRasterJob() throws Exception {
        Bitmap picture = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(picture).drawRect(0, 50, 100, 100, red);
        File png = folder.newFile("picture.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityController<PrintActivity> controller = open(Uri.fromFile(png), 5);
        PrintActivity activity = controller.get();
        activity.findViewById(R.id.button_print_all).performClick();
        waitForStatus(activity, R.string.printJobComplete);
        controller.pause();

        // A6 at 300 dpi is 1240 x 1748; the picture sits 75 dots in, and its red band is 50 rows.
        int[] counted = HpEncoderTest.walkPage(Files.readAllBytes(USB.toPath()), 1240 * 3, null);
        assertEquals(1748, counted[0]);
        assertEquals(50, counted[1]);
    }
}
