/*
 * Links one searcher back to its SearchCore.Entry: results go to the ResultListener, and any
 * finish status clears working, so SearchLoop starts that searcher again on its next pass.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.search;

import jp.co.fenrovex.bsd.ad.sdk.core.search.SearchCore.ResultListener;

final class SearcherCallback implements Searcher.SearchCallback {
    final SearchCore.Entry entry;
    final ResultListener listener;

    SearcherCallback(SearchCore.Entry entry, ResultListener listener) {
        this.entry = entry;
        this.listener = listener;
    }

    @Override
    public final void onSearchFinished(int status) {
        // The same monitor SearchLoop holds when it sets the flag.
        synchronized (this.entry) {
            this.entry.working = false;
        }
    }

    @Override
    public final void onSearchResult(SearchResult result) {
        this.listener.onResult(result);
    }
}
