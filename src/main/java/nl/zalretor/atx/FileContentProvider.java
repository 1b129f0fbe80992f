package nl.zalretor.atx;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import timber.log.Timber;

import nl.zalretor.App;

/**
 * FileContentProvider
 *
 * Takes the document to print: an insert with "fileUri" keeps a copy of that file, which the ATX
 * server then prints.
 */
public class FileContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Returns the uri of the copy below this provider, or null without "fileUri" or when the copy
     * fails (a partial copy is removed).
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String fileUri = values == null ? null : values.getAsString("fileUri");
        if (fileUri == null) {
            return null;
        }
        File dir = new File(getContext().getFilesDir(), "atx");
        dir.mkdirs();
        File copy = new File(dir, new File(Uri.parse(fileUri).getPath()).getName());
        if (!App.getApp().getAtxClient().copyLocalFile(fileUri, copy.getPath())) {
            copy.delete();
            return null;
        }
        Timber.i("Received file (%s, %d bytes)", copy.getName(), copy.length());
        AtxServer server = App.getApp().getAtxServer();
        if (server != null) {
            server.selectFile(copy.getPath());
        }
        return Uri.withAppendedPath(uri, copy.getName());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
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
