package provider.bridge;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

public final class BridgeContract implements BaseColumns {

    /**
     * Authority uri of the BridgeContentProvider.
     */
    public static final Uri AUTHORITY_URI =
            Uri.parse(
                    ContentResolver.SCHEME_CONTENT +
                            "://" +
                            "com.example.android.lib.providerbridge" +
                            "." +
                            "BridgeContentProvider");

    public static final Uri PROVIDER_URI =
            Uri.withAppendedPath(
                    BridgeContract.AUTHORITY_URI, "provider_bridge");

    public static final Uri REGISTER_OBSERVER_URI =
            Uri.withAppendedPath(
                    BridgeContract.AUTHORITY_URI, "register_observer");

    public static final Uri QUERY_FILE_URI =
            Uri.withAppendedPath(
                    BridgeContract.AUTHORITY_URI, "query_file");

    /**
    * Register ContentObserver {@code obs} for given uri at target process.
    * @param cr ContentResolver
    * @param uri Uri on which ContentObserver should be registered.
    * @param notifyForDescendants  Whether or not ContentObserver should receive descendant notifications.
    * @param obs ContentObserver to be registered.
    */
    public static void registerObserver(ContentResolver cr, Uri uri, boolean notifyForDescendants, ContentObserver obs) {

        BridgeObserverRegistry registry = BridgeObserverRegistry.getInstance();

        // If already registered, only log it.
        if (registry.isRegisteredForUri(obs, uri)) {
            Log.i("BridgeProviderInfo", "Observer " + obs +
                    "for Uri " + uri + " already registered");
            return;
        }

        // A fresh id for each registration, so one observer on several uris has several ids. Each
        // can be deleted remotely.
        String observerId = UUID.randomUUID().toString(); // Generate unique observer id.

        ContentValues cvalues = new ContentValues();
        cvalues.put(BridgeContract.URI, uri.toString());
        cvalues.put(BridgeContract.OBSERVER_ID, observerId);
        cvalues.put(BridgeContract.NOTIFY_FOR_DESCENDANTS, notifyForDescendants);

        // A null insert result means the remote side refused. The observer is then neither
        // recorded nor registered locally, and the caller gets IllegalArgumentException.
        if (cr.insert(BridgeContract.REGISTER_OBSERVER_URI, cvalues) != null) {

            // Save registered Uri. This is needed in case the requestor wants to unregister based
            // on observer id again.
            registry.addRemoteObserver(observerId, obs, uri);
            // The observer listens on the derived observer uri, not on the uri itself.
            // Notifications for it must be sent to buildObserverUri(uri).
            cr.registerContentObserver(buildObserverUri(uri), notifyForDescendants, obs);
            registry.addLocalObserver(observerId, obs, uri);
        } else {
            throw new IllegalArgumentException("Values not correct: " +
                    "Uri = " + uri.toString() + ", Observer id = " + observerId);
        }

    }

    /**
     * Build Uri on which the ContentObserver is registered locally.
     * @param uri observed uri
     * @return Uri where ContentObserver should be registered for at APP Side.
     */
    public static Uri buildObserverUri(Uri uri) {
        // Only the path of uri is kept. Uris with the same path on different authorities map to
        // the same observer uri.
        return Uri.withAppendedPath(BridgeContract.REGISTER_OBSERVER_URI, uri.getPath());
    }

    /**
     * Build Uri to be passed to remote BridgeContentProvider.
     * @param uri uri of the target provider
     * @return uri below PROVIDER_URI carrying the given uri without its scheme
     */
    public static Uri buildProviderUri(Uri uri) {

        String strUri = uri.toString();
        if (strUri.startsWith("content://")) {
            strUri = strUri.replace("content://", "");
        }

        return Uri.withAppendedPath(BridgeContract.PROVIDER_URI, strUri);
    }

    /**
     * Unregister remote ContentObserver registered with registerObserver
     * with the same obs.
     * @param cr ContentResolver
     * @param obs ContentObserver to be unregistered.
     */
    public static void unregisterObserver(ContentResolver cr, ContentObserver obs) {

        // Unregister observer locally from any number of provided Uris.
        cr.unregisterContentObserver(obs);

        // If the observer is still in locally managed observers list, remove it.
        if (BridgeObserverRegistry.getInstance().isLocallyRegistered(obs)) {
            Log.i("BridgeProviderInfo", "Observer is locally registered. " +
                    "Unregister it.");

            BridgeObserverRegistry.getInstance().removeLocalObserver(obs);
        }

        // Retrieve relative observer ids from local maps.
        ArrayList<String> ids = BridgeObserverRegistry.getInstance().getObserverIds(obs);

        // Clear observers from local observers map. No matter how many
        // registrations were made with our observer, we will not need to keep
        // track of it anymore.
        BridgeObserverRegistry.getInstance().removeRemoteObserver(obs);

        // Nothing to delete remotely if no ids were found.
        if (ids.isEmpty()) {
            // Reached when the observer was never registered through registerObserver or was
            // already unregistered, so a second call makes no remote request.
            Log.i("BridgeProviderInfo",
                    "Observer not found in remot observers registered map. " +
                    "Ids list returned is empty!");

            return;
        }

        // The null selection plus all ids as selection arguments removes every remote registration
        // of the observer in one call.
        int res = cr.delete(BridgeContract.REGISTER_OBSERVER_URI,
                    null, ids.toArray(new String[ids.size()]));

        // The answer counts the removed registrations: 1 or more, up to one per id. Remote entries
        // were already removed from the registry above, so they stay gone even when this throws.
        if (res < 1) {
            Log.e("BridgeProviderInfo", "Impossible to unregister " + ids.toString() +
            ". Was it registered?");
            throw new IllegalArgumentException("Impossible to unregister " + ids.toString() +
                    ". Was it registered?");
        }


    }

    /**
     * These keys must match the ones the provider reads in its register_observer insert.
     */
    private static final String URI = "URI"; // Key of the uri to observe.
    private static final String OBSERVER_ID = "OBSERVER_ID"; // Key of the unique observer id.
    private static final String NOTIFY_FOR_DESCENDANTS =
            "NOTIFY_FOR_DESCENDANTS";
}
