/*
 * Merges the finish reports of MultiSearch's two searchers into one call on the caller's callback,
 * and passes results through unchanged. Each wrapper stores its searcher's status in the owner's
 * field chosen by index (1 for SNMP, 0 for BJNP) under the owner's lock. Only the finish that
 * completes the pair produces the combined status.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.search;


final class CombinedCallback implements Searcher.SearchCallback {
    final MultiSearch owner;
    final Searcher.SearchCallback delegate;
    final int index;

    CombinedCallback(MultiSearch owner, Searcher.SearchCallback delegate, int index) {
        this.owner = owner;
        this.delegate = delegate;
        this.index = index;
    }

    @Override
    public final void onSearchFinished(int status) {
        int combined = -1;
        synchronized (this.owner.lock) {
            if (this.index == 1) {
                this.owner.snmpResult = status;
            } else if (this.index == 0) {
                this.owner.bjnpResult = status;
            } else {
                throw new IllegalArgumentException();
            }

            int snmp = this.owner.snmpResult;
            int bjnp = this.owner.bjnpResult;
            // -1 means that searcher has not finished in this run.
            if (snmp != -1 && bjnp != -1) {
                // A 1 from either wins; otherwise a 2 from either; otherwise 0. So snmp 0 and bjnp
                // 2 give 2, and snmp 2 and bjnp 1 give 1.
                if (snmp != 1 && bjnp != 1) {
                    combined = snmp != 2 && bjnp != 2 ? 0 : 2;
                } else {
                    combined = 1;
                }
            }
        }

        // The delegate is called after the lock is released.
        if (combined != -1) {
            this.delegate.onSearchFinished(combined);
        }
    }

    @Override
    public final void onSearchResult(SearchResult result) {
        this.delegate.onSearchResult(result);
    }
}
