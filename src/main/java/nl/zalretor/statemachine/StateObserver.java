package nl.zalretor.statemachine;

import android.arch.lifecycle.Observer;

import nl.zalretor.utils.FlosstickDi;

@kotlin.Metadata(mv = {1, 1, 16}, d1 = {"\0\"\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\u000e\n\u0002\b\u0004\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\u0002\n\0\u0018\u00002\u00020\u0001B\u0005\u00a2\u0006\u0002\u0010\u0002J\b\u0010\u000b\u001a\u00020\fH\u0002R\u000e\u0010\u0003\u001a\u00020\u0004X\u0082\u000e\u00a2\u0006\u0002\n\0R\u000e\u0010\u0005\u001a\u00020\u0004X\u0082\u000e\u00a2\u0006\u0002\n\0R\u000e\u0010\u0006\u001a\u00020\u0004X\u0082\u000e\u00a2\u0006\u0002\n\0R\u000e\u0010\u0007\u001a\u00020\u0004X\u0082\u000e\u00a2\u0006\u0002\n\0R\u000e\u0010\b\u001a\u00020\tX\u0082\u0004\u00a2\u0006\u0002\n\0R\u000e\u0010\n\u001a\u00020\u0004X\u0082\u000e\u00a2\u0006\u0002\n\0\u00a8\u0006\r"},
        d2 = {"Lnl/zalretor/statemachine/StateObserver;",
                "",
                "()V",
                "appState",
                "",
                "lastState",
                "metaState",
                "printState",
                "sdf",
                "Ljava/text/SimpleDateFormat;",
                "wifiState",
                "update",
                "",
                "printgaroo_activatorRelease"})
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
