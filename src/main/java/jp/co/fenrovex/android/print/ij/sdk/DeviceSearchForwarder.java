/*
 * Turns printer search events into messages on a discovery handler, so they are handled on the
 * handler's thread instead of the search thread.
 */
package jp.co.fenrovex.android.print.ij.sdk;

import android.os.Message;

import jp.co.fenrovex.android.print.ij.render.PrinterSearch;
import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrinterCapabilities;

/**
 * This class captures discovery process and forwards found printers
 *
 */
final class DeviceSearchForwarder implements PrinterSearch.SearchListener {

    final CanonPrintDeviceBase.DiscoveryHandler handler;

    DeviceSearchForwarder(CanonPrintDeviceBase.DiscoveryHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onPrinterFound(PrinterCapabilities info) {
        // What code 0 carries the found printer as the message object.
        Message m = handler.obtainMessage(0, info);
        handler.sendMessage(m);
    }

    @Override
    public final void onSearchFinished(boolean found) {
        // What code 1 marks the end of the search, with the found flag boxed as the object.
        Message m = handler.obtainMessage(1, Boolean.valueOf(found));
        handler.sendMessage(m);
    }
}
