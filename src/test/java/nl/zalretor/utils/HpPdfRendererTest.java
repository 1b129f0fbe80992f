/*
 * Builds a two-page PDF with HpPrintServiceTest.makePdf in a temporary folder, then checks
 * PdfRenderer's page count, the JPEG path in the external cache dir, the size and colours of page
 * 2, and null for a page past the end. A second test gives bytes that are no PDF and expects 0
 * pages. Native graphics mode lets BitmapFactory decode the real pixels that the colour checks
 * read.
 */
package nl.zalretor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** PdfRenderer gives the Epson path the page count and each page as a JPEG at twice its size. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class HpPdfRendererTest {
    /**
     * Gives each test fresh files, which JUnit deletes after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void rendersTheRequestedPageOfAFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Uri pdf = Uri.fromFile(com.hp.apdkprintservice.HpPrintServiceTest.makePdf(folder.newFile("two.pdf"), 0, 150));
        assertEquals(2, PdfRenderer.pageCount(app, pdf));

        // Index 1 asks for the second page.
        String path = PdfRenderer.renderPage(app, pdf, 1, "page.jpg");
        assertEquals(new File(app.getExternalCacheDir(), "page.jpg").getAbsolutePath(), path);
        Bitmap page = BitmapFactory.decodeStream(new FileInputStream(path));
        // 400 x 600 px is a 200 x 300 pt page rendered at twice its size.
        assertEquals(400, page.getWidth());
        assertEquals(600, page.getHeight());
        // The bar of page 2 lies 150 to 180 pt from the top, 300 to 360 px here.
        assertTrue(Color.red(page.getPixel(200, 330)) > 200 && Color.green(page.getPixel(200, 330)) < 50);
        // Row 30 px is 15 pt from the top, above the bar, so the pixel there must be green rather
        // than red.
        assertTrue(Color.green(page.getPixel(200, 30)) > 200);

        // Indices are 0-based, so index 2 of a two-page file lies past the end and gives null.
        assertNull(PdfRenderer.renderPage(app, pdf, 2, "page.jpg"));
    }

    @Test
    public void aFileThatIsNoPdfHasNoPages() throws Exception {
        File notPdf = folder.newFile("note.pdf");
        // The .pdf name is kept, so the 0 pages must come from the content, not the name.
        Files.write(notPdf.toPath(), "no pdf".getBytes());
        assertEquals(0, PdfRenderer.pageCount(RuntimeEnvironment.getApplication(), Uri.fromFile(notPdf)));
    }
}
