/*
 * Collects the result of a one-address printer search for searchPrinter: onSearchResult keeps a
 * PrinterCapabilities result whose ipAddress equals the holder's address, and onSearchFinished
 * releases the waiting caller by counting the latch down.
 */
package jp.co.fenrovex.android.print.ij.render;

import java.util.concurrent.CountDownLatch;

import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrinterCapabilities;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SearchResult;
import jp.co.fenrovex.bsd.ad.sdk.core.search.Searcher;

class LatchListener implements Searcher.SearchCallback {
	final PrinterSearch.SearchHolder holder;
	final CountDownLatch latch;

	LatchListener(PrinterSearch.SearchHolder holder, CountDownLatch latch) {
		this.holder = holder;
		this.latch = latch;
	}

	@Override
	public final void onSearchResult(SearchResult result) {
		if(result instanceof PrinterCapabilities && holder.address.equals(result.ipAddress))
			holder.result = (PrinterCapabilities) result;
	}

	@Override
	public final void onSearchFinished(int count) {
		latch.countDown();
	}
}
