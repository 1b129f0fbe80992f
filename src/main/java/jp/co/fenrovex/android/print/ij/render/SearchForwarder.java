/*
 * Passes search events from the search thread to SearchHandler. Each result is posted as message 2
 * unless a stop was requested, and completion is posted as message 1, both under the handler's
 * lock.
 */
package jp.co.fenrovex.android.print.ij.render;

import jp.co.fenrovex.bsd.ad.sdk.core.search.SearchResult;
import jp.co.fenrovex.bsd.ad.sdk.core.search.Searcher;

class SearchForwarder implements Searcher.SearchCallback {
	final SearchRunnable runnable;

	SearchForwarder(SearchRunnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public final void onSearchFinished(int count) {
		synchronized(runnable.handler.lock) {
			runnable.handler.sendEmptyMessage(1);
		}
	}

	@Override
	public final void onSearchResult(SearchResult result) {
		synchronized(runnable.handler.lock) {
			if(!runnable.handler.stopRequested)
				runnable.handler.sendMessage(runnable.handler.obtainMessage(2, result));
		}
	}
}
