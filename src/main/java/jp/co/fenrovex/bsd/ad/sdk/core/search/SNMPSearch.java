package jp.co.fenrovex.bsd.ad.sdk.core.search;

import android.support.annotation.NonNull;

/**
 * The SNMP searcher beside BjnpSearch. No SNMP agent is queried here: the printers this SDK drives
 * answer BJNP, so the search reports no printer and ends with a status, as every searcher must, so
 * that MultiSearch and SyncSearch see it finish.
 */
public final class SNMPSearch implements Searcher {
    @NonNull
    private final String host;
    private boolean working;

    public SNMPSearch(@NonNull String host) {
        this.host = host;
    }

    public synchronized boolean isWorking() {
        return working;
    }

    @Override
    public int startSearch(@NonNull final SearchCallback callback) {
        synchronized (this) {
            if (working) {
                return -1;
            }
            working = true;
        }
        new Thread("SNMPSearch " + host) {
            @Override
            public void run() {
                synchronized (SNMPSearch.this) {
                    working = false;
                }
                callback.onSearchFinished(0);
            }
        }.start();
        return 0;
    }

    @Override
    public int stopSearch() {
        return 0;
    }
}
