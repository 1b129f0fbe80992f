package cx.hell.android.lib.pdf;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the native PDF library cx.hell.android.lib.pdf.PDF, which can't be had. It reads
 * and renders pages with Apache PDFBox. A document that can't be read has 0 pages.
 */
public class PDF {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    private static Context applicationContext;

    private PDDocument document;
    private PDFRenderer renderer;
    /** The last page rendered, kept while its windows are asked for one after another. */
    private BufferedImage pageImage;
    private int pageImageNumber = -1;
    private int pageImageZoom = -1;

    public static class Size {
        public int width;
        public int height;

        public Size() {
        }

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public PDF(File file, int accessMode) {
        try {
            open(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public PDF(ParcelFileDescriptor fd, int accessMode) {
        try (InputStream in = new FileInputStream(fd.getFileDescriptor())) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
            open(bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void open(byte[] data) throws IOException {
        document = Loader.loadPDF(data);
        renderer = new PDFRenderer(document);
    }

    public int getPageCount() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    /** The page size in points, as shown: width and height swap for a page turned by 90 or 270. */
    public int getPageSize(int n, Size size) {
        PDPage page = document.getPage(n);
        PDRectangle box = page.getCropBox();
        int width = Math.round(box.getWidth());
        int height = Math.round(box.getHeight());
        boolean turned = page.getRotation() % 180 != 0;
        size.width = turned ? height : width;
        size.height = turned ? width : height;
        return 0;
    }

    /**
     * Renders page n at zoom per mille (1000 is one pixel per point) and returns the window of
     * size.width x size.height pixels at (left, top), row by row as 0xAARRGGBB. Parts of the
     * window off the page are white; a window of no size gives no pixels. Callers pass rotation 0.
     */
    public int[] renderPage(int n, int zoom, int left, int top, int rotation, boolean flag, Size size) {
        int[] window = new int[Math.max(size.width, 0) * Math.max(size.height, 0)];
        Arrays.fill(window, 0xFFFFFFFF);
        try {
            if (pageImage == null || pageImageNumber != n || pageImageZoom != zoom) {
                pageImage = null;
                pageImage = renderer.renderImage(n, zoom / 1000f, ImageType.RGB);
                pageImageNumber = n;
                pageImageZoom = zoom;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return window;
        }
        int x0 = Math.max(left, 0);
        int y0 = Math.max(top, 0);
        int x1 = Math.min(left + size.width, pageImage.getWidth());
        int y1 = Math.min(top + size.height, pageImage.getHeight());
        if (x1 > x0 && y1 > y0) {
            pageImage.getRGB(x0, y0, x1 - x0, y1 - y0, window,
                    (y0 - top) * size.width + (x0 - left), size.width);
        }
        return window;
    }
}
