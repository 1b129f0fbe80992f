/*
 * Blocks the calling thread until a result whose model name is in targetModels appears or
 * timeoutMs passes, and returns that result or null. It posts one SearchLoop on the core's thread,
 * making a new thread if an earlier search quit it. It then polls the one-element holder that
 * FilterCallback fills, and sets core.stopped so the loop stops its searchers. The caller must
 * fill targetModels with lowercase names and add entries to core.searchers first.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.search;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;

import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrinterCapabilities;
import jp.co.fenrovex.bsd.ad.sdk.core.error.IntervalTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.error.NetworkUtils;

public final class SyncSearch {
    public SearchCore core = new SearchCore();
    public int nextSearcherId = 0;
    public ArrayList targetModels = new ArrayList();
    /**
     * Values of zero or below are set back to 10000 ms on the next search.
     */
    private int timeoutMs = 10000;

    public final PrinterCapabilities search() {
        // An empty targetModels throws before anything starts.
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
                // With no searchers registered, nothing could ever be found.
                throw new IllegalStateException();
            }
            // a loop that an earlier search stopped quits the core's thread in its next pass
            while (core.stopped && core.searchThread.isAlive()) {
                NetworkUtils.sleepQuietly(100);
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
                if (!core.searchThread.isAlive()) {
                    // that loop quit the thread, so this search runs on a new one
                    core.searchThread = new HandlerThread("SearchCoreThread");
                    core.searchThread.start();
                    core.handler = new Handler(core.searchThread.getLooper());
                }
                core.handler.post(new SearchLoop(core, callback));
            }

            IntervalTimer timer = new IntervalTimer(this.timeoutMs);
            SearchResult found = null;
            // Polls every 100 ms, so a 10000 ms timeout means at most about 100 polls.
            while (!timer.elapsedAndReset() && found == null) {
                NetworkUtils.sleepQuietly(100);
                // the search thread writes the holder under its lock
                synchronized (resultHolder) {
                    found = resultHolder[0];
                }
            }

            // Set whether or not a match came; the loop stops its searchers and quits the thread
            // on its next pass.
            this.core.stopped = true;
            // null when the timeout ran out with no match.
            return (PrinterCapabilities) found;
        }
    }
}
