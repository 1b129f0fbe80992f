/*
 * Runs on the SearchCore thread and keeps each registered searcher busy. Every 200 ms it starts
 * again any Entry whose search has finished, giving it a new SearcherCallback that passes results
 * to the listener. Once core.stopped is set, it stops the searchers, quits the thread and clears
 * loopPosted, so a later SyncSearch.search posts a new loop.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.search;

import java.util.Iterator;

import jp.co.fenrovex.bsd.ad.sdk.core.error.NetworkUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SearchCore.ResultListener;

final class SearchLoop implements Runnable {
    final SearchCore core;
    final ResultListener listener;

    SearchLoop(SearchCore core, ResultListener listener) {
        this.core = core;
        this.listener = listener;
    }

    @Override
    public final void run() {
        boolean stopped;
        Iterator entries;
        while (true) {
            stopped = core.stopped;
            // Taken before the stop check, so the shutdown loop below walks a fresh iterator over
            // every entry.
            entries = core.searchers.iterator();
            if (stopped) {
                break;
            }

            while (entries.hasNext()) {
                SearchCore.Entry entry = (SearchCore.Entry) entries.next();
                if (!entry.working) {
                    entry.callback = new SearcherCallback(entry, this.listener);
                    int startResult = entry.searcher.startSearch(entry.callback);
                    synchronized (entry) {
                        // A start that returns nonzero, such as -1 while still running, leaves
                        // working false, so the next pass tries again.
                        entry.working = startResult == 0;
                    }
                }
            }

            NetworkUtils.sleepQuietly(200);
        }

        while (entries.hasNext()) {
            ((SearchCore.Entry) entries.next()).searcher.stopSearch();
        }
        // Ends the thread's looper; SyncSearch waits for the thread to die before posting again.
        this.core.searchThread.quit();

        core.loopPosted = false;
    }
}
