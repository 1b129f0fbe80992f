package nl.zalretor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import nl.zalretor.activity.SelectDocumentActivity;

/** Job: a PDF chosen in the browser comes back to the print screen, which previews it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreBrowseTest {
    @Test
    public void chosenPdfIsPreviewed() throws Exception {
        File folder = Files.createTempDirectory("core-browse").toFile();
        File pdf = new File(folder, "two.pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.addPage(new PDPage());
            document.save(pdf);
        }

        PrintActivity print = Robolectric.buildActivity(PrintActivity.class).setup().get();
        print.onBrowse();
        Intent browse = shadowOf(print).getNextStartedActivityForResult().intent;
        assertEquals(SelectDocumentActivity.class.getName(), browse.getComponent().getClassName());
        // The browser's root is the device's /sdcard, which this host lacks: its answer is given here.
        Intent chosen = new Intent().putExtra("Selected", android.net.Uri.fromFile(pdf).toString());
        shadowOf(print).receiveResult(browse, Activity.RESULT_OK, chosen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(print.getString(R.string.pageNN, 1, 2),
                ((TextView) print.findViewById(R.id.label_PageNumber)).getText().toString());
    }
}
