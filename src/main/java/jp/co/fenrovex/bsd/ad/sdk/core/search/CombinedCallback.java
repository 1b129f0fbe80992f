package jp.co.fenrovex.bsd.ad.sdk.core.search;

import jp.co.fenrovex.bsd.ad.sdk.core.search.Search.SearchResult;
import jp.co.fenrovex.bsd.ad.sdk.core.search.Search.Searcher.SearchCallback;

final class CombinedCallback implements SearchCallback {
    final MultiSearch owner;
    final SearchCallback delegate;
    final int index;

    CombinedCallback(MultiSearch owner, SearchCallback delegate, int index) {
        this.owner = owner;
        this.delegate = delegate;
        this.index = index;
    }

    @Override
    public final void onStatus(int status) {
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
            if (snmp != -1 && bjnp != -1) {
                if (snmp != 1 && bjnp != 1) {
                    combined = snmp != 2 && bjnp != 2 ? 0 : 2;
                } else {
                    combined = 1;
                }
            }
        }

        if (combined != -1) {
            this.delegate.onStatus(combined);
        }
    }

    @Override
    public final void onResult(SearchResult result) {
        this.delegate.onResult(result);
    }
}
