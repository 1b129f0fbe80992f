/*
 * Keeps, for SyncSearch, only results whose model name, lowercased in the English locale, is in
 * targetModels. A match goes into the one-element holder that search polls, and each later match
 * overwrites the one before. Results with no model name are only logged.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.search;

import java.util.Locale;

import jp.co.fenrovex.bsd.ad.sdk.core.error.Log2;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SearchCore.ResultListener;

final class FilterCallback implements ResultListener {
    final SyncSearch owner;
    final SearchResult[] resultHolder;

    FilterCallback(SyncSearch owner, SearchResult[] resultHolder) {
        this.owner = owner;
        this.resultHolder = resultHolder;
    }

    @Override
    public final void onResult(SearchResult result) {
        String name;
        if (result != null && (name = result.modelName) != null) {
            // targetModels must hold lowercase names: a model "ABC-1" matches only the entry
            // "abc-1".
            if (this.owner.targetModels.contains(name.toLowerCase(Locale.ENGLISH))) {
                // The same lock search takes when it reads the holder.
                synchronized (this.resultHolder) {
                    this.resultHolder[0] = result;
                }
            }
        } else {
            Log2.log("");
        }
    }
}
