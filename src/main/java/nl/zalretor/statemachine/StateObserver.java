package nl.zalretor.statemachine;

import android.arch.lifecycle.Observer;

import nl.zalretor.utils.FlosstickDi;

public final class StateObserver {
    private java.lang.String lastState = "";
    private java.lang.String metaState = "";
    private java.lang.String appState = "";
    private java.lang.String printState = "";
    private java.lang.String wifiState = "";
    private final java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("mm:ss.SSS", java.util.Locale.US);

    private final void update() {
        java.lang.String currentAppState = ((((appState + " | ") + metaState) + " | ") + wifiState) + " | " + printState;
        java.lang.String currentTime = sdf.format(new java.util.Date());

        if (!kotlin.jvm.internal.Intrinsics.areEqual(currentAppState, lastState)) {
            if (kotlin.jvm.internal.Intrinsics.areEqual(lastState, "")) {
                timber.log.Timber.tag("Observer").i("%s - %s", currentTime, "AppState | MetaState | WifiState | PrintState");
            }

            lastState = currentAppState;

            timber.log.Timber.tag("Observer").i("%s - %s", currentTime, currentAppState);
        }
    }

    public StateObserver() {
        super();

        nl.zalretor.statemachine.AppMachine appMachine = FlosstickDi.Companion.getRoot().get(nl.zalretor.statemachine.AppMachine.class);
        nl.zalretor.statemachine.MetaMachine metaMachine = FlosstickDi.Companion.getRoot().get(nl.zalretor.statemachine.MetaMachine.class);
        nl.zalretor.statemachine.WiFiMachine wifiMachine = FlosstickDi.Companion.getRoot().get(nl.zalretor.statemachine.WiFiMachine.class);
        nl.zalretor.statemachine.PrinterMachine printerMachine = FlosstickDi.Companion.getRoot().get(nl.zalretor.statemachine.PrinterMachine.class);

        wifiMachine.getState().observeForever(new Observer<WiFiMachine.State>() {
            @Override
            public final void onChanged(nl.zalretor.statemachine.WiFiMachine.State it) {
                if (it != null) {
                    wifiState = it.name();
                    update();
                }
            }
        });

        printerMachine.getState().observeForever(new Observer<PrinterMachine.State>() {
            @Override
            public final void onChanged(nl.zalretor.statemachine.PrinterMachine.State it) {
                if (it != null) {
                    printState = it.name();
                    update();
                }
            }
        });

        appMachine.getState().observeForever(new Observer<AppMachine.State>() {
            @Override
            public final void onChanged(nl.zalretor.statemachine.AppMachine.State it) {
                if (it != null) {
                    appState = it.name();
                    update();
                }
            }
        });

        metaMachine.getState().observeForever(new Observer<MetaMachine.State>() {
            @Override
            public final void onChanged(nl.zalretor.statemachine.MetaMachine.State it) {
                if (it != null) {
                    metaState = it.name();
                    update();
                }
            }
        });

    }
}
