// Stand-in for the vendor's native PDF renderer (libgenie), which can't be had: PDFBox draws each
// page, which is laid into the print size and orientation given, JPEG-encoded and handed over.
package jp.co.fenrovex.android.genie;

import android.content.Context;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

public class GenieRender {
    private static final int MSG_START = 0x10;
    private static final int MSG_PAGE_START = 0x20;
    private static final int MSG_PAGE_IMAGE = 0x30;
    private static final int MSG_DONE = 0x40;
    private static final int ERROR_RENDER = 0xE0000000;
    private static final int ERROR_CANCELED = 0xF0000000;

    private final NotifyCallback callback;
    private final RenderTarget target;
    private final RenderSettings settings;

    public GenieRender(Context context, NotifyCallback callback, RenderTarget target, RenderSettings settings, ResourceInAssets resources) {
        if (callback == null || target == null || settings == null || resources == null) {
            throw new IllegalArgumentException("Invalid argument");
        }
        this.callback = callback;
        this.target = target;
        this.settings = settings;
    }

    /** Renders every page and returns 0, or an error code when a page fails or the callback refuses. */
    public int startRender() {
        String password = target.document.getPassword();
        try (PDDocument pdf = Loader.loadPDF(target.document.getFile(), password == null ? "" : password)) {
            PDFRenderer renderer = new PDFRenderer(pdf);
            int total = pdf.getNumberOfPages();
            if (!notify(MSG_START, total, 0, null)) {
                return ERROR_CANCELED;
            }
            for (int page = 1; page <= total; page++) {
                if (!notify(MSG_PAGE_START, total, page, null)) {
                    return ERROR_CANCELED;
                }
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(layPage(pdf, renderer, page - 1, settings.printSize), "jpg", jpeg);
                if (!notify(MSG_PAGE_IMAGE, total, page, ByteBuffer.wrap(jpeg.toByteArray()))) {
                    return ERROR_CANCELED;
                }
            }
            return notify(MSG_DONE, total, total, null) ? 0 : ERROR_CANCELED;
        } catch (IOException e) {
            return ERROR_RENDER;
        }
    }

    private boolean notify(int msg, int total, int current, ByteBuffer buffer) {
        return Boolean.TRUE.equals(callback.renderNotifyCallback(msg, total, current, buffer, null));
    }

    /**
     * Not fitted: the page at its own size times scale, at the resolution. Fitted: the page scaled
     * to fit, centred on a white width x height box; landscape (or autoRotate with a wide page)
     * turns it a quarter to the left.
     */
    static BufferedImage layPage(PDDocument pdf, PDFRenderer renderer, int index, PrintSize size) throws IOException {
        if (!size.fit) {
            return renderer.renderImage(index, size.scale * size.resolution / 72f, ImageType.RGB);
        }
        PDPage source = pdf.getPage(index);
        boolean sideways = source.getRotation() % 180 != 0;
        float pageWidth = sideways ? source.getCropBox().getHeight() : source.getCropBox().getWidth();
        float pageHeight = sideways ? source.getCropBox().getWidth() : source.getCropBox().getHeight();
        boolean turn = size.orientation == GenieDefine.OutputOrientation.ORIENTATION_LANDSCAPE
                || (size.autoRotate && pageWidth > pageHeight);
        int boxWidth = turn ? size.height : size.width;
        int boxHeight = turn ? size.width : size.height;
        BufferedImage page = renderer.renderImage(index, Math.min(boxWidth / pageWidth, boxHeight / pageHeight), ImageType.RGB);

        BufferedImage out = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, size.width, size.height);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        if (turn) {
            g.translate((size.width - page.getHeight()) / 2, (size.height - page.getWidth()) / 2 + page.getWidth());
            g.rotate(-Math.PI / 2);
        } else {
            g.translate((size.width - page.getWidth()) / 2, (size.height - page.getHeight()) / 2);
        }
        g.drawImage(page, 0, 0, null);
        g.dispose();
        return out;
    }
}
