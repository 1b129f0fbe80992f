/*
 * A started service that, once created, may pass Wi-Fi control to WiFiMachine when the app is not
 * active. onCreate reads the stored flag, and if it is set either way, waits 3 seconds on the
 * creating thread. It then calls appNotActiveFromService only if the app is not active at that
 * moment. onStartCommand only logs and returns START_STICKY. Destruction and task removal both
 * send a broadcast with the action "WiFiStateService.Restart".
 */
package nl.zalretor.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import nl.zalretor.App;
import nl.zalretor.log.Logger;
import nl.zalretor.statemachine.WiFiMachine;
import nl.zalretor.utils.Config;
import nl.zalretor.utils.FlosstickDi;

public class WiFiStateService extends Service {

    private static final String COMMAND_START = "start";
    private static final String TAG = "Service";
    private final IBinder binder = new LocalBinder();
    /**
     * Milliseconds.
     */
    private static final long INACTIVITY_TIMEOUT = 3000;
    /**
     * A constant true, so the check inside the delayed runnable always passes.
     */
    private static final boolean isEnabled = true;

    public WiFiStateService() {
    }

    public static void startService() {
        Logger.i("Service", "startService");
        Intent serviceIntent = new Intent(App.getApp(), WiFiStateService.class);
        // Puts the value 1 under "start"; onStartCommand logs the intent but never reads this
        // extra.
        serviceIntent.putExtra(COMMAND_START, 1);
        App.getApp().startService(serviceIntent);
    }

    public static void stopService() {
        Logger.i("Service", "stopService");
        Intent serviceIntent = new Intent(App.getApp(), WiFiStateService.class);
        App.getApp().stopService(serviceIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        Logger.i("Service", "onCreate");
        Boolean shouldDisconnect = Config.isWifiWasConnected(this);

        // Unlike AlarmReceiver, both true and false start the timer here; only an unset flag skips
        // it.
        if (shouldDisconnect != null) {
            Logger.i("Service", "Connection was changed, setting disconnect sequence for 3 sec");
            // A no-argument Handler binds to the current thread's looper, so the runnable runs on
            // the thread that created the service. The activity check happens once, and an app
            // that becomes inactive later does not trigger it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!App.getApp().isActive()) {
                        if (isEnabled) {
                            Logger.i("Service", "App was not active for 3 second, disabling WiFi");
                            FlosstickDi.getRootFloss().get(WiFiMachine.class).appNotActiveFromService();
                        }
                    }
                }
            }, INACTIVITY_TIMEOUT);
        } else {
            Logger.i("Service", "Not controlling WiFi");
        }
    }

    @Override
    public void onDestroy() {
        sendBroadcast(new Intent("WiFiStateService.Restart"));

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Logger.i("Service", "Received start id " + startId + ": " + intent);

        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which the log line above tolerates.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        sendBroadcast(new Intent("WiFiStateService.Restart"));
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Hands bound in-process clients the running service instance.
     */
    private class LocalBinder extends Binder {
        public WiFiStateService getService() {
            return WiFiStateService.this;
        }
    }
}
