/*
 * A static SearchHandler keeps the search state. Message 0 starts a search on a new SearchRunnable
 * thread, 2 passes each found printer to the listener, 3 sets the stop flag, and 1 ends the search
 * and reports whether anything was found. searching and stopRequested change only under the
 * handler's lock, which SearchForwarder also takes when posting from the search thread.
 */
package jp.co.fenrovex.android.print.ij.render;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import java.util.concurrent.CountDownLatch;

import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrinterCapabilities;
import jp.co.fenrovex.bsd.ad.sdk.core.search.MultiSearch;

/**
 * Finds printers. searchPrinter blocks until a search for one address ends. startSearch and
 * stopSearch drive a background search through the handler's messages.
 */
public class PrinterSearch {
	/**
	 * Built with Handler's no-argument constructor, so its messages run on the looper of the
	 * thread that first loads PrinterSearch.
	 */
	private static Handler handler = new SearchHandler();

	public interface SearchListener {
		void onPrinterFound(PrinterCapabilities pcaps);
		void onSearchFinished(boolean success);
	}

	static class SearchHolder {
		PrinterCapabilities result = null;
		String address;

		SearchHolder(@NonNull String address) {
			this.address = address;
		}
	}

	private static class SearchRequest {
		public Context context;
		public PrinterSearch.SearchListener listener;
	}

	static class SearchHandler extends Handler {
		boolean stopRequested;
		private boolean searching;
		private boolean found;
		private SearchListener listener;
		Context context;
		final Object lock = new Object();

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 0:
					SearchRequest req = (SearchRequest) msg.obj;
					synchronized (lock) {
						// A start while a search is running, or one with a null context, is
						// refused at once with onSearchFinished(false).
						if(!this.searching && req.context != null) {
							this.searching = true;
							this.found = false;
							this.stopRequested = false;
							context = req.context;
							listener = req.listener;
						} else {
							req.listener.onSearchFinished(false);
							return;
						}
					}

					new Thread(new SearchRunnable(this)).start();
					return;
				case 1:
					synchronized(lock) {
						searching = false;
						stopRequested = false;
					}

					if(listener != null)
						listener.onSearchFinished(found);
					return;
				case 2:
					synchronized(lock) {
						// Results that arrive after message 1 has cleared searching are dropped.
						if(!searching) return;
					}

					PrinterCapabilities res = (PrinterCapabilities) msg.obj;
					try {
						// the description text is built but not used
						new StringBuilder().append(res.printerName).append("(").append(res.ipAddress).append(")");
						// found is set before onPrinterFound, so a listener that throws still
						// leaves the search counted as successful.
						found = true;
						listener.onPrinterFound(res);
					} catch(Exception e) {
						// ignore
					}
					return;
				case 3:
					synchronized(lock) {
						if(!searching) return;
						// The flag only stops SearchForwarder from posting more results; the
						// search still ends through message 1.
						stopRequested = true;
					}
					break;
			}
		}
	}

	public static PrinterCapabilities searchPrinter(@NonNull String mac) {
		SearchHolder holder = new SearchHolder(mac);
		CountDownLatch latch = new CountDownLatch(1);
		MultiSearch search = new MultiSearch(holder.address);
		search.startSearch(new LatchListener(holder, latch));
		try {
			// Blocks the calling thread until the search finishes; if interrupted, it returns
			// whatever result is held so far, possibly null.
			latch.await();
		} catch(InterruptedException e) {
			// ignored
		}
		return holder.result;
	}

	public static void stopSearch() {
		// Put at the front of the queue so the stop is handled ahead of result messages already
		// waiting.
		handler.sendMessageAtFrontOfQueue(handler.obtainMessage(3));
	}

	public static void startSearch(Context context, SearchListener listener) {
		SearchRequest request = new SearchRequest();
		request.context = context;
		request.listener = listener;
		Message message = handler.obtainMessage(0, request);
		handler.sendMessage(message);
	}
}
