package nl.zalretor.atx;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import nl.zalretor.App;

/**
 * PrinterProvider
 *
 * The command sink on the ATX: each query is one AtxClient command, its name in the selection and
 * its arguments in the selection args. It returns no cursor.
 */
public class PrinterProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only an ATX has a server; elsewhere the commands have nothing to run them.
        AtxServer server = App.getApp().getAtxServer();
        if (server != null && selection != null) {
            server.onCommand(selection, selectionArgs);
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
