/*
 * Opens a PDF through the PDFWrapper library and either counts its pages or renders one page into
 * a JPEG file. Both public methods choose how to open the document from the Uri scheme in the same
 * way, then query the wrapper. A failure of one of the four caught exception types is printed and
 * turned into a sentinel, 0 for the count and null for the rendered path, and any other exception
 * reaches the caller. No state is kept between calls.
 */
package nl.zalretor.utils;

import android.graphics.Bitmap;

import com.hp.apdkprintservice.PDFWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class PdfRenderer {
    @org.jetbrains.annotations.NotNull()
    public static final nl.zalretor.utils.PdfRenderer INSTANCE = new PdfRenderer();
    
    private PdfRenderer() {
        super();
    }
    
    /**
     * A result of 0 comes from either an empty document or a caught failure, and callers cannot
     * tell the two apart.
     */
    public static int pageCount(@org.jetbrains.annotations.NotNull()
    android.content.Context context, @org.jetbrains.annotations.NotNull()
    android.net.Uri pdfUri) {
        try {
            PDFWrapper wrapper = new PDFWrapper();
            String scheme = pdfUri.getScheme();
            // Content URIs are opened through the resolver, everything else by path or URI
            if (scheme != null && scheme.equals("content")) {
                // openFileDescriptor opens the content in read mode; if the provider cannot open
                // it, the FileNotFoundException is caught below.
                wrapper.InitObjectFD(context.getContentResolver().openFileDescriptor(pdfUri, "r"), 2);
            } else if (scheme == null) {
                // With no scheme, the whole URI string is handed to the wrapper as a path.
                wrapper.InitObject(pdfUri.toString(), Integer.valueOf(2));
            } else if (scheme.equals("file")) {
                wrapper.InitObject(pdfUri.getPath(), Integer.valueOf(2));
            } else {
                // Schemes other than content and file pass the Uri object itself.
                wrapper.InitObject(pdfUri, Integer.valueOf(2));
            }
            return wrapper.GetPageCount();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // Reached only after one of the caught exceptions.
        return 0;
    }
    
    /**
     * Returns the absolute path of the written JPEG, or null when the page index is not below the
     * page count or when a caught exception occurs.
     */
    @org.jetbrains.annotations.Nullable()
    public static java.lang.String renderPage(@org.jetbrains.annotations.NotNull()
    android.content.Context context, @org.jetbrains.annotations.NotNull()
    android.net.Uri pdfUri, int requestedpage, @org.jetbrains.annotations.NotNull()
    java.lang.String destFileName) {
        try {
            PDFWrapper wrapper = new PDFWrapper();
            String scheme = pdfUri.getScheme();
            // Content URIs are opened through the resolver, everything else by path or URI
            if (scheme != null && scheme.equals("content")) {
                wrapper.InitObjectFD(context.getContentResolver().openFileDescriptor(pdfUri, "r"), 2);
            } else if (scheme == null) {
                wrapper.InitObject(pdfUri.toString(), Integer.valueOf(2));
            } else if (scheme.equals("file")) {
                wrapper.InitObject(pdfUri.getPath(), Integer.valueOf(2));
            } else {
                wrapper.InitObject(pdfUri, Integer.valueOf(2));
            }
            // Pages are indexed from zero: a 3-page document renders pages 0 to 2, and a request
            // for page 3 returns null.
            if (requestedpage < wrapper.GetPageCount()) {
                // Render at twice the page size
                int heightPixels = wrapper.GetPageHeight(requestedpage) * 2;
                int widthPixels = wrapper.GetPageWidth(requestedpage) * 2;
                // createBitmap reads this array as width times height ARGB ints, row by row, so
                // its length must cover that product.
                int[] pixels = wrapper.renderPage(requestedpage, 2000, 0, 0, widthPixels, heightPixels);
                // FileOutputStream truncates, so an existing cache file with the same name is
                // overwritten.
                File file = new File(context.getExternalCacheDir(), destFileName);
                Bitmap bitmap = Bitmap.createBitmap(pixels, widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
                OutputStream stream = new FileOutputStream(file);
                // JPEG has no alpha channel, so any transparency in the pixels is lost; 100 is the
                // highest quality setting.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.flush();
                stream.close();
                return file.getAbsolutePath();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return null;
    }
}
