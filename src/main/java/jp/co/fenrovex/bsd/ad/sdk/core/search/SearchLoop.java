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
        Iterator using;
        while (true) {
            stopped = core.stopped;
            using = core.searchers.iterator();
            if (stopped) {
                break;
            }

            while (using.hasNext()) {
                SearchCore.Entry searcher = (SearchCore.Entry) using.next();
                if (!searcher.working) {
                    searcher.callback = new SearcherCallback(searcher, this.listener);
                    int old = searcher.searcher.startSearch(searcher.callback);
                    synchronized (searcher) {
                        searcher.working = old == 0;
                    }
                }
            }

            NetworkUtils.sleepQuietly(200);
        }

        while (using.hasNext()) {
            ((SearchCore.Entry) using.next()).searcher.stopSearch();
        }
        this.core.searchThread.quit();

        core.loopPosted = false;
    }
}
