/*
 * Robolectric tests of FileRenderer, which renders a PDF to one JPEG per page at a W × H print
 * size and reports through a RenderListener. render() collects each saved file, waits on a latch
 * for onFinished, then loads the files that still exist with ImageIO. dark() samples one pixel.
 * Where the black half of each page lands shows how each orientation value fits and turns the
 * pages. Refusing a page, or blocking the name of page 2's file, makes the render fail.
 */
package jp.co.fenrovex.android.print.ij.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** FileRenderer with the genie stand-in: one JPEG per page, laid into the print size and orientation. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CanonUpperFileRendererTest {
    /**
     * 283 / 200 ≈ 1.414, the ratio of A4 sides, so an upright A4 page fills the print size
     * exactly.
     */
    static final int W = 200, H = 283;

    /** Page 1: A4 upright, top half black. Page 2: A4 wide, left half black. */
    public static File twoPagePdf() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "doc.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDRectangle a4 = PDRectangle.A4;
            PDPage upright = new PDPage(a4);
            PDPage wide = new PDPage(new PDRectangle(a4.getHeight(), a4.getWidth()));
            doc.addPage(upright);
            doc.addPage(wide);
            try (PDPageContentStream s = new PDPageContentStream(doc, upright)) {
                // PDF y grows upward, so a rectangle from half the height to the full height is
                // the top half. fill() uses the default black.
                s.addRect(0, a4.getHeight() / 2, a4.getWidth(), a4.getHeight() / 2);
                s.fill();
            }
            try (PDPageContentStream s = new PDPageContentStream(doc, wide)) {
                // The wide page is a4.getHeight() wide, so half of that is its left half.
                s.addRect(0, 0, a4.getHeight() / 2, a4.getWidth());
                s.fill();
            }
            doc.save(file);
        }
        return file;
    }

    static List<BufferedImage> render(File pdf, int orientation, boolean refuse, boolean[] success) throws Exception {
        List<File> files = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // render must accept the job up front; the pages are then produced and reported
        // asynchronously.
        assertTrue(new FileRenderer(RuntimeEnvironment.getApplication()).render(pdf, 2, W, H, orientation,
                new FileRenderer.RenderListener() {
                    public boolean onPageSaved(File file, int current, int total, boolean isFinal) {
                        files.add(file);
                        // Returning false refuses the page, which should fail the whole render.
                        return !refuse;
                    }

                    public void onFinished(boolean ok) {
                        success[0] = ok;
                        done.countDown();
                    }
                }));
        // Waits up to 60 s for the asynchronous render to call onFinished.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        List<BufferedImage> pages = new ArrayList<>();
        for (File file : files) {
            // Files removed after a failure are skipped, so a failed render gives an empty list.
            if (file.exists()) {
                pages.add(ImageIO.read(file));
            }
        }
        return pages;
    }

    static boolean dark(BufferedImage image, int x, int y) {
        // Black gives red near 0 and white gives 255; below 100 counts as dark, which leaves room
        // for JPEG noise.
        return new Color(image.getRGB(x, y)).getRed() < 100;
    }

    @Test
    public void pagesFitThePrintSizeAndTurnWithOrientation() throws Exception {
        File pdf = twoPagePdf();
        boolean[] ok = new boolean[1];

        // 3: upright, auto-rotate turns the wide page a quarter to the left
        List<BufferedImage> pages = render(pdf, 3, false, ok);
        assertTrue(ok[0]);
        assertEquals(2, pages.size());
        for (BufferedImage page : pages) {
            assertEquals(W, page.getWidth());
            assertEquals(H, page.getHeight());
        }
        assertTrue(dark(pages.get(0), W / 2, H / 4));
        assertFalse(dark(pages.get(0), W / 2, 3 * H / 4));
        assertFalse(dark(pages.get(1), W / 2, H / 4));
        // The wide page turned a quarter to the left moves its black left half to the bottom.
        assertTrue(dark(pages.get(1), W / 2, 3 * H / 4));

        // 1: upright, no turning: the wide page is centred with white above it
        pages = render(pdf, 1, false, ok);
        // Fitted to the 200-pixel width, the wide page is about 141 pixels tall. y 10 is in the
        // white margin above it, while its left half is still dark.
        assertTrue(dark(pages.get(1), W / 4, H / 2));
        assertFalse(dark(pages.get(1), 3 * W / 4, H / 2));
        assertFalse(dark(pages.get(1), W / 4, 10));

        // 2: landscape turns the upright page, so its top half lies on the left
        pages = render(pdf, 2, false, ok);
        // Landscape turns the upright page, so its black top half now lies on the left.
        assertTrue(dark(pages.get(0), W / 4, H / 2));
        assertFalse(dark(pages.get(0), 3 * W / 4, H / 2));
    }

    @Test
    public void refusedPageFailsTheRenderAndDropsItsFiles() throws Exception {
        boolean[] ok = {true};
        assertTrue(render(twoPagePdf(), 3, true, ok).isEmpty());
        assertFalse(ok[0]);
    }

    @Test
    public void pageThatCannotBeWrittenFailsTheRender() throws Exception {
        File pdf = twoPagePdf();
        // A directory with the name of page 2's JPEG in the external cache dir keeps that file
        // from being written.
        File blocked = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), pdf.getName() + "-2.jpg");
        assertTrue(blocked.mkdirs());
        boolean[] ok = {true};
        assertTrue(render(pdf, 3, false, ok).isEmpty());
        assertFalse(ok[0]);
        // The directory is removed so later renders can write that name.
        blocked.delete();
    }
}
