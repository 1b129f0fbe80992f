/*
 * Holds the shared state of a repeating search: the list of Entry objects, a HandlerThread with
 * its Handler on which SearchLoop runs, and the stopped and loopPosted flags that SyncSearch and
 * SearchLoop use to start and end that loop. The constructor starts the thread at once.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.search;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;


public final class SearchCore {
    /**
     * Raw list of Entry objects; SearchLoop casts each element.
     */
    public ArrayList searchers = new ArrayList();
    /**
     * Set under lock by SyncSearch, cleared by SearchLoop when it ends.
     */
    boolean loopPosted;
    final Object lock = new Object();
    HandlerThread searchThread = new HandlerThread("SearchCoreThread");
    Handler handler;
    /**
     * Set by SyncSearch and polled by SearchLoop on another thread.
     */
    volatile boolean stopped;

    public SearchCore() {
        this.searchThread.start();
        this.handler = new Handler(this.searchThread.getLooper());
    }

    public interface ResultListener {
        void onResult(SearchResult result);
    }

    /**
     * working is true while its searcher has a search running: SearchLoop sets it and
     * SearcherCallback clears it, both holding the entry's monitor.
     */
    public static final class Entry {
        Searcher.SearchCallback callback;
        final Searcher searcher;
        boolean working;
        final int index;

        public Entry(int index, Searcher searcher) {
            this.index = index;
            this.searcher = searcher;
        }
    }
}
