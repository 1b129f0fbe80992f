package event.bus;

import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Guard the access to a given {@link Bus} if allowed.
 */
public interface BusThreadGuard {

    /**
     * Interface fields are implicitly public static final, so the guard is built once, when the
     * interface is initialized.
     */
    BusThreadGuard instance = createGuard();

    void checkThread(Bus bus);

    /*
     * Returns a guard that throws an {@link IllegalStateException} if the bus is accessed
     * on another thread than the main one.
     */
    static BusThreadGuard createGuard() {
        return new BusThreadGuard() {
            @Override public void checkThread(Bus bus) {
                // Threads without a Looper get null here, which also differs from the main looper
                // and throws.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    throw new IllegalStateException("Event bus " + bus + " accessed from " +
                            "non-main thread " + Looper.myLooper());
                }
            }
        };


    }
}
