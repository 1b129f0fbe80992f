package nl.zalretor.utils;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's one event bus. Posts may come from any thread; they are delivered on the main thread,
 * since the subscribers touch views.
 */
public class BusHolder {
    private static final Bus bus = new Bus(ThreadEnforcer.ANY);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void register(Object subscriber) {
        bus.register(subscriber);
    }

    public static void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    public static void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) bus.post(event);
        else mainHandler.post(() -> bus.post(event));
    }
}
