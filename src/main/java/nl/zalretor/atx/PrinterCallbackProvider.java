package nl.zalretor.atx;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;

import nl.zalretor.bridge.BridgeBus;
import nl.zalretor.bridge.EventParcel;

/**
 * PrinterCallbackProvider
 *
 * On the client: what the ATX sends back. Any call is an answer from the ATX; "BusEvent" calls
 * carry one EventParcel per argument, which go onto the local bus.
 */
public class PrinterCallbackProvider extends ContentProvider {

    /**
     * The ATX counts as online while its last answer is younger than three pings.
     */
    private static final long ONLINE_TIMEOUT = 15000L;

    /**
     * When the ATX last called; null until it has answered in this process.
     */
    private static volatile Long lastAnswer = null;

    private final Gson gson = new Gson();

    public static boolean isAtxOnline() {
        Long last = lastAnswer;
        return last != null && System.currentTimeMillis() - last < ONLINE_TIMEOUT;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        lastAnswer = System.currentTimeMillis();
        if ("BusEvent".equals(selection) && selectionArgs != null) {
            for (String parcel : selectionArgs) {
                BridgeBus.Companion.deserializeAndSend(gson.fromJson(parcel, EventParcel.class));
            }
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
