package jp.co.fenrovex.bsd.ad.sdk.core.search;

/**
 * A printer search. startSearch gives 0 when the search started and -1 while one is running.
 */
public interface Searcher {
    int startSearch(SearchCallback callback);

    int stopSearch();

    interface SearchCallback {
        /** Called once for each printer found. */
        void onSearchResult(SearchResult result);

        /** Called once at the end: 0 done, 1 stopped, 2 error. */
        void onSearchFinished(int status);
    }
}
