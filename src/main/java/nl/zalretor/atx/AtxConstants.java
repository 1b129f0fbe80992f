/*
 * Holds the content URIs of the file, printer callback and printer providers behind one shared
 * instance. The file provider URI is returned as a string, and the two printer URIs are returned
 * as parsed Uri objects.
 */
package nl.zalretor.atx;

import android.net.Uri;

public final class AtxConstants {
    public static final AtxConstants INSTANCE = new AtxConstants();
    private static String FILE_PROVIDER_URI = "content://nl.zalretor.atx.FileContentProvider";
    private static final Uri PRINTER_CALLBACK_URI = Uri.parse("content://nl.zalretor.atx.PrinterCallbackProvider");
    private static final Uri PRINTER_PROVIDER_URI = Uri.parse("content://nl.zalretor.atx.PrinterProvider");

    /**
     * The private constructor leaves INSTANCE as the only instance.
     */
    private AtxConstants() {}

    public final String getFileProviderUri() {
        return FILE_PROVIDER_URI;
    }

    public final Uri getPrinterCallbackUri() {
        return PRINTER_CALLBACK_URI;
    }

    public final Uri getPrinterProviderUri() {
        return PRINTER_PROVIDER_URI;
    }
}
