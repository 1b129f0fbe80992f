package jp.co.fenrovex.bsd.ad.sdk.core.search;

import jp.co.fenrovex.bsd.ad.sdk.core.search.Search.SearchResult;
import jp.co.fenrovex.bsd.ad.sdk.core.search.Search.Searcher.SearchCallback;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SearchCore.ResultListener;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SearchCore.SearcherEntry;

final class SearcherCallback implements SearchCallback {
    final SearcherEntry entry;
    final ResultListener listener;

    SearcherCallback(SearcherEntry entry, ResultListener listener) {
        this.entry = entry;
        this.listener = listener;
    }

    @Override
    public final void onStatus(int status) {
        synchronized (this.entry) {
            this.entry.working = false;
        }
    }

    @Override
    public final void onResult(SearchResult result) {
        this.listener.onResult(result);
    }
}
