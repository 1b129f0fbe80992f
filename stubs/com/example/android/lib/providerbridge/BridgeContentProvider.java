/*
 * Stand-in for the bridge program's BridgeContentProvider (authority
 * com.example.android.lib.providerbridge.BridgeContentProvider), which links the providers of two
 * devices and cannot be had. This one links to the providers of this device:
 * provider_bridge/<authority>/<path> queries, inserts and deletes go to content://<authority>/<path>,
 * and register_observer registrations watch their uri here and notify
 * register_observer/<path of the changed uri>, as provider.bridge.BridgeContract expects.
 */
package com.example.android.lib.providerbridge;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import provider.bridge.BridgeContract;

public class BridgeContentProvider extends ContentProvider {

    private final Map<String, ContentObserver> observers = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * content://<authority>/<path> for a provider_bridge uri, else null.
     */
    private static Uri target(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2 || !"provider_bridge".equals(segments.get(0))) {
            return null;
        }
        Uri.Builder builder = new Uri.Builder().scheme("content").authority(segments.get(1));
        for (String segment : segments.subList(2, segments.size())) {
            builder.appendPath(segment);
        }
        return builder.build();
    }

    private static boolean isRegisterObserver(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return !segments.isEmpty() && "register_observer".equals(segments.get(0));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Uri target = target(uri);
        if (target == null) {
            return null;
        }
        return getContext().getContentResolver().query(target, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (isRegisterObserver(uri)) {
            String observed = values.getAsString("URI");
            String id = values.getAsString("OBSERVER_ID");
            Boolean descendants = values.getAsBoolean("NOTIFY_FOR_DESCENDANTS");
            if (observed == null || id == null) {
                return null;
            }
            ContentObserver observer = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange, Uri changed) {
                    getContext().getContentResolver().notifyChange(
                            BridgeContract.buildObserverUri(changed != null ? changed : Uri.parse(observed)), null);
                }
            };
            getContext().getContentResolver().registerContentObserver(
                    Uri.parse(observed), descendants != null && descendants, observer);
            synchronized (observers) {
                observers.put(id, observer);
            }
            return Uri.withAppendedPath(uri, id);
        }
        Uri target = target(uri);
        return target == null ? null : getContext().getContentResolver().insert(target, values);
    }

    /**
     * For register_observer the selection args are observer ids. The answer is 1 when any of them
     * was registered: one observer unregistered, however many uris it watched.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (isRegisterObserver(uri)) {
            boolean removed = false;
            for (String id : selectionArgs == null ? new String[0] : selectionArgs) {
                ContentObserver observer;
                synchronized (observers) {
                    observer = observers.remove(id);
                }
                if (observer != null) {
                    getContext().getContentResolver().unregisterContentObserver(observer);
                    removed = true;
                }
            }
            return removed ? 1 : 0;
        }
        Uri target = target(uri);
        return target == null ? 0 : getContext().getContentResolver().delete(target, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
