package provider.bridge;

import android.database.ContentObserver;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

/**
 * Singleton holding the locally and remotely registered observers.
 * To unregister an observer remotely it is necessary to know the
 * unique id tied to that observer, so the registered ids and observers
 * are saved here and retrieved again by the unregister mechanism.
 * Observers should be unregistered with BridgeContract.unregisterObserver.
 */
public final class BridgeObserverRegistry {

    /**
     * List of remotely registered observers AND relative unique observers ids.
     */
    private ArrayList<ObserverEntry> remoteEntries;

    /**
     * List of locally registered observers in this process.
     */
    private ArrayList<ObserverEntry> localEntries;

    /**
     * Created on the first getInstance call and then shared by every caller in this process.
     */
    private  static BridgeObserverRegistry instance = null;

    /**
     * Remove all remote entries of the given observer.
     * @param observer observer whose entries are removed
     */
    public void removeRemoteObserver(ContentObserver observer) {

        // Find entry with equal instance.
        ArrayList<ObserverEntry> foundEntries = new ArrayList<ObserverEntry>();
        // Matches are collected first and removed afterwards, because removing from an ArrayList
        // inside a for-each loop over it throws ConcurrentModificationException.
        for(ObserverEntry entry : remoteEntries) {
            if(entry.getObserver().equals(observer)) {
                foundEntries.add(entry);
            }
        }

        // Remove found entry.
        for(ObserverEntry entry : foundEntries) {
            // ObserverEntry does not override equals, so remove drops exactly this entry object
            // and leaves other entries alone, even those with equal fields.
            remoteEntries.remove(entry);
        }

    }

    /**
     * Add remotely registered observer to list.
     * @param observerId unique id of the observer
     * @param observer registered observer
     * @param uri observed uri
     */
    public void addRemoteObserver(String observerId, ContentObserver observer, Uri uri) {
        // No duplicate check here. One observer can hold several entries, one per uri, each with
        // its own id. registerObserver filters repeats with isRegisteredForUri first.
        ObserverEntry entry = new ObserverEntry(observerId, uri, observer);
        remoteEntries.add(entry);
    }

    /**
     * Retrieve all observer ids tied to given one.
     * @param observer observer to look up
     * @return ids of the remote registrations of the observer
     */
    public ArrayList<String> getObserverIds (ContentObserver observer) {
        // Returns an empty list, never null, when the observer has no remote entries.
        // unregisterObserver relies on this in its isEmpty check.
        ArrayList<String> observersIds = new ArrayList<String>();

        for(ObserverEntry entry : remoteEntries) {
            // The argument's equals is called here, so a null observer throws
            // NullPointerException. The other lookups call equals on the stored observer and just
            // find no match for null.
            if(observer.equals(entry.getObserver())) {
                observersIds.add(entry.getObserverId());
            }
        }

        return observersIds;
    }

    /**
     * Check whether given observer is registered for given uri.
     * @param observer observer to look up
     * @param uri uri to look up
     * @return true if the observer is registered for the uri
     */
    public boolean isRegisteredForUri(ContentObserver observer, Uri uri) {
        for (ObserverEntry entry : remoteEntries) {
            // Both observer and uri must match. The same observer on another uri counts as not
            // registered, so it gets a new registration and id.
            if (entry.getObserver().equals(observer)
                    && entry.getUri().equals(uri)) {
                return true;
            }
        }
        return false;
    }

    private BridgeObserverRegistry() {
        remoteEntries = new ArrayList<ObserverEntry>();
        localEntries = new ArrayList<ObserverEntry>();
    }

    /**
     * Creates the registry on first use and logs it. Later calls return the same instance.
     */
    public static BridgeObserverRegistry getInstance() {
        if(instance == null) {
            Log.i("BridgeObserversSingleton", "New instance created");
            instance = new BridgeObserverRegistry();
        }
        return instance;
    }

    /**
     * Add observer registered in this process to list.
     * @param observerId unique id of the observer
     * @param observer registered observer
     * @param uri observed uri
     */
    public void addLocalObserver(String observerId, ContentObserver observer, Uri uri) {
        localEntries.add(new ObserverEntry(observerId, uri, observer));
    }

    public boolean isLocallyRegistered(ContentObserver observer) {

        if(localEntries == null) {
            return false;
        }

        if(localEntries.isEmpty()) {
            return false;
        }

        for(ObserverEntry entry : localEntries) {
            if(entry.getObserver().equals(observer)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Remove all local entries of the given observer.
     * @param observer observer whose entries are removed
     */
    public void removeLocalObserver(ContentObserver observer) {

        if(localEntries == null) {
            return;
        }

        if(localEntries.isEmpty()) {
            return;
        }

        // Find entry with equal instance.
        ArrayList<ObserverEntry> foundEntries = new ArrayList<ObserverEntry>();
        for(ObserverEntry entry : localEntries) {
            if(entry.getObserver().equals(observer)) {
                foundEntries.add(entry);
            }
        }

        if(foundEntries.isEmpty()) {
            return;
        }

        // Remove found entry.
        for(ObserverEntry entry : foundEntries) {
            localEntries.remove(entry);
        }
    }

    /**
     * Non-static inner class, so each entry keeps a reference to its registry. It has identity
     * equality, which the remove methods depend on.
     */
    class ObserverEntry {
        final String observerId;
        final Uri uri;
        final ContentObserver observer;

        ObserverEntry(String observerId, Uri uri, ContentObserver observer) {
            this.observerId = observerId;
            this.uri = uri;
            this.observer = observer;
        }

        public ContentObserver getObserver() {
            return observer;
        }

        public String getObserverId() {
            return observerId;
        }

        public Uri getUri() {
            return uri;
        }


    }
}
