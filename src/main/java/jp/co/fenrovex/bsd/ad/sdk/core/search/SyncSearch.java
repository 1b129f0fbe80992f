package jp.co.fenrovex.bsd.ad.sdk.core.search;

import java.util.ArrayList;

import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrinterCapabilities;
import jp.co.fenrovex.bsd.ad.sdk.core.error.IntervalTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.error.NetworkUtils;

public final class SyncSearch {
    public SearchCore core = new SearchCore();
    public int nextSearcherId = 0;
    public ArrayList targetModels = new ArrayList();
    private int timeoutMs = 10000;

    public final PrinterCapabilities search() {
        if (this.targetModels.size() <= 0) {
            throw new IllegalArgumentException();
        } else {
            if (this.timeoutMs <= 0) {
                this.timeoutMs = 10000;
            }

            SearchResult[] resultHolder = new SearchResult[]{null};
            FilterCallback callback = new FilterCallback(this, resultHolder);
            SearchCore core = this.core;
            if (core.searchers.size() == 0) {
                throw new IllegalStateException();
            }
            boolean startLoop = false;
            synchronized (core.lock) {
                // the search loop is posted only once while it runs
                if (!core.loopPosted) {
                    core.loopPosted = true;
                    core.stopped = false;
                    startLoop = true;
                }
            }
            if (startLoop) {
                core.handler.post(new SearchLoop(core, callback));
            }

            IntervalTimer timer = new IntervalTimer(this.timeoutMs);
            while (!timer.elapsedAndReset() && resultHolder[0] == null) {
                NetworkUtils.sleepQuietly(100);
            }

            this.core.stopped = true;
            return (PrinterCapabilities) resultHolder[0];
        }
    }
}
