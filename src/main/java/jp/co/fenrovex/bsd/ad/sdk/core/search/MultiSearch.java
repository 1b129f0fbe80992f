/*
 * Runs an SNMP search and a BjnpSearch on the same host at once, behind one Searcher. Each
 * searcher gets a CombinedCallback that writes its finish status into snmpResult or bjnpResult
 * under lock. The caller's callback hears a single combined finish once both have ended, and every
 * result as it comes.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.search;

import android.content.Context;
import android.support.annotation.NonNull;

import jp.co.fenrovex.bsd.ad.sdk.core.error.NetworkUtils;

public final class MultiSearch implements Searcher {
    private final SNMPSearch snmpSearch;
    /**
     * -1 until the SNMP search reports its finish in the current run.
     */
    int snmpResult = -1;
    private final BjnpSearch bjnpSearch;
    /**
     * -1 until the BJNP search reports its finish in the current run.
     */
    int bjnpResult = -1;
    final Object lock = new Object();

    public MultiSearch(@NonNull Context context) {
        // Searches the broadcast address worked out from the context.
        String host = NetworkUtils.getBroadcastAddress(context);
        this.snmpSearch = new SNMPSearch(host);
        this.bjnpSearch = new BjnpSearch(host);
    }

    public MultiSearch(@NonNull String host) {
        this.snmpSearch = new SNMPSearch(host);
        this.bjnpSearch = new BjnpSearch(host);
    }

    private SearchCallback wrapCallback(int index, SearchCallback callback) {
        return new CombinedCallback(this, callback, index);
    }

    @Override
    public final int startSearch(@NonNull SearchCallback callback) {
        synchronized (this.lock) {
            // Refuses while either searcher still runs, then resets both statuses so an earlier
            // run's values don't count.
            if (this.snmpSearch.isWorking() || this.bjnpSearch.isSearching()) {
                return -1;
            }
            this.bjnpResult = -1;
            this.snmpResult = -1;
        }

        // Indexes 1 and 0 must match the ones CombinedCallback checks.
        if (this.snmpSearch.startSearch(this.wrapCallback(1, callback)) != 0) {
            throw new RuntimeException();
        } else if (this.bjnpSearch.startSearch(this.wrapCallback(0, callback)) != 0) {
            // the SNMP search already runs: it stops before the failure is thrown
            this.snmpSearch.stopSearch();
            throw new RuntimeException();
        } else {
            return 0;
        }
    }

    @Override
    public final int stopSearch() {
        synchronized (this.lock) {
            this.snmpSearch.stopSearch();
            this.bjnpSearch.stopSearch();
            return 0;
        }
    }
}
