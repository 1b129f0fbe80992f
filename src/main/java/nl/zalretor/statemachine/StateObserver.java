/*
 * Logs one combined line whenever any of four state machines changes state. The constructor
 * subscribes forever to each machine's LiveData. Each observer stores its enum name in a field and
 * calls update, which joins the four names and prints them with a minutes:seconds.millis timestamp
 * only when the joined text differs from the last printed one. A header naming the columns
 * precedes the first printed line. LiveData requires observeForever on the main thread, so the
 * constructor must run there.
 */
package nl.zalretor.statemachine;

import android.arch.lifecycle.Observer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nl.zalretor.utils.FlosstickDi;
import timber.log.Timber;

public final class StateObserver {
    /**
     * Empty only until the first print, because the joined text always contains separators; the
     * header therefore prints exactly once.
     */
    private String lastState = "";
    private String metaState = "";
    private String appState = "";
    private String printState = "";
    private String wifiState = "";
    /**
     * With no hour field the timestamp wraps every hour, which suits ordering nearby events, not
     * absolute times.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("mm:ss.SSS", Locale.US);

    private final void update() {
        // Fields still empty show as blanks: if only the Wi-Fi machine has reported a name X, the
        // line reads " |  | X | ".
        String currentAppState = appState + " | " + metaState + " | " + wifiState + " | " + printState;
        String currentTime = sdf.format(new Date());

        // LiveData delivers a set value as soon as the observer subscribes, so the constructor
        // itself can print up to four lines as the fields fill in.
        if (!currentAppState.equals(lastState)) {
            if (lastState.equals("")) {
                Timber.tag("Observer").i("%s - %s", currentTime, "AppState | MetaState | WifiState | PrintState");
            }

            lastState = currentAppState;

            Timber.tag("Observer").i("%s - %s", currentTime, currentAppState);
        }
    }

    public StateObserver() {
        super();

        AppMachine appMachine = FlosstickDi.Companion.getRoot().get(AppMachine.class);
        MetaMachine metaMachine = FlosstickDi.Companion.getRoot().get(MetaMachine.class);
        WiFiMachine wifiMachine = FlosstickDi.Companion.getRoot().get(WiFiMachine.class);
        PrinterMachine printerMachine = FlosstickDi.Companion.getRoot().get(PrinterMachine.class);

        wifiMachine.getState().observeForever(new Observer<WiFiMachine.State>() {
            @Override
            public final void onChanged(WiFiMachine.State it) {
                // Null values are skipped, and the field keeps its previous name.
                if (it != null) {
                    wifiState = it.name();
                    update();
                }
            }
        });

        printerMachine.getState().observeForever(new Observer<PrinterMachine.State>() {
            @Override
            public final void onChanged(PrinterMachine.State it) {
                if (it != null) {
                    printState = it.name();
                    update();
                }
            }
        });

        appMachine.getState().observeForever(new Observer<AppMachine.State>() {
            @Override
            public final void onChanged(AppMachine.State it) {
                if (it != null) {
                    appState = it.name();
                    update();
                }
            }
        });

        metaMachine.getState().observeForever(new Observer<MetaMachine.State>() {
            @Override
            public final void onChanged(MetaMachine.State it) {
                if (it != null) {
                    metaState = it.name();
                    update();
                }
            }
        });

    }
}
