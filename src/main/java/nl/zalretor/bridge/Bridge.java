/*
 * Sends commands to the printer callback provider by starting asynchronous queries on a shared
 * BridgeQueryHandler. It also registers and unregisters content observers through BridgeContract.
 * Before each query, the callback URI from AtxConstants is passed through
 * BridgeContract.buildProviderUri. A command travels as the query's selection and its arguments as
 * the selection arguments, with no projection or sort order. The handler closes any cursor that
 * comes back.
 */
package nl.zalretor.bridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.ContentObserver;
import android.net.Uri;

import provider.bridge.BridgeContract;

import timber.log.Timber;

import nl.zalretor.App;
import nl.zalretor.atx.AtxConstants;

/**
 * Bridge
 *
 * Verteld events over de [Bus]
 *
 */
public final class Bridge extends ContextWrapper {

    /**
     * The token and cookie never change, so every query started here completes with the same
     * values and cannot be told apart by them.
     */
    private final int ASYNC_TOKEN = 100;
    private final int cookie = 1;

    /**
     * Uses the application's content resolver, not the wrapped context's, and is created once for
     * each Bridge.
     */
    private final BridgeQueryHandler queryHandler = new BridgeQueryHandler(App.getApp().getContentResolver());

    public Bridge(Context context) {
        super(context);
    }

    public final void callBack() {
        Timber.tag("BusHolder");
        Timber.i("Call back");
        queryHandler.startQuery(ASYNC_TOKEN, cookie, getProviderUri(AtxConstants.INSTANCE.getPrinterCallbackUri()), null, null, null, null);
    }

    /**
     * With no arguments, the varargs array is empty rather than null.
     */
    public final void callBack(String command, String... arguments) {
        Timber.tag("BusHolder");
        Timber.i("Call back: %s", command);
        queryHandler.startQuery(ASYNC_TOKEN, cookie, getProviderUri(AtxConstants.INSTANCE.getPrinterCallbackUri()), null, command, arguments, null);
    }

    public final Uri getProviderUri(Uri uri) {
        return BridgeContract.buildProviderUri(uri);
    }

    /**
     * Any exception is caught and only its message is passed to Timber.w, so a failed registration
     * never reaches the caller.
     */
    @SuppressLint("TimberExceptionLogging")
    public final void registerContentObserver(Uri uri, boolean notifyForDescendants, ContentObserver observer) {
        try {
            BridgeContract.registerObserver(getContentResolver(), uri, notifyForDescendants, observer);
        } catch (Exception ex) {
            Timber.w(ex.getMessage());
        }

    }

    /**
     * Like registration, a failed unregistration only logs the exception message as a warning and
     * never throws to the caller.
     */
    @SuppressLint("TimberExceptionLogging")
    public final void unregisterContentObserver(ContentObserver observer) {
        try {
            BridgeContract.unregisterObserver(getContentResolver(), observer);
        } catch (Exception ex) {
            Timber.w(ex.getMessage());
        }

    }


}
