/*
 * Runs a MultiSearch built from the handler's context on its own thread, with a SearchForwarder
 * sending its events back to the handler.
 */
package jp.co.fenrovex.android.print.ij.render;

import jp.co.fenrovex.bsd.ad.sdk.core.search.MultiSearch;

class SearchRunnable implements Runnable {
	final PrinterSearch.SearchHandler handler;

	SearchRunnable(PrinterSearch.SearchHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		MultiSearch search = new MultiSearch(handler.context);
		search.startSearch(new SearchForwarder(this));
	}
}
