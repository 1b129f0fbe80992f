/*
 * Schedules a one-shot wake-up alarm that, when it fires, brings CountdownActivity to the front.
 * rescheduleDisconnect arms a 90-second alarm only when the stored flag is exactly false. It keeps
 * the returned PendingIntent in a static field so cancelSchedule can withdraw it later. schedule
 * builds the broadcast aimed back at this receiver, and onReceive launches the activity for any
 * broadcast that carries an action.
 */
package nl.zalretor.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nl.zalretor.App;
import nl.zalretor.activity.CountdownActivity;
import nl.zalretor.log.Logger;
import nl.zalretor.utils.Config;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * 90 * 1000 = 90,000 milliseconds, computed as int and widened to long.
     */
    private static final long DISCONNECT_TIMEOUT = 90 * 1000;
    /**
     * Shared by rescheduleDisconnect and cancelSchedule; null means no alarm from here is known to
     * be pending.
     */
    private static PendingIntent pendingIntent = null;

    public static final String ACTION_DISCONNECT = AlarmReceiver.class.getCanonicalName() + ".action.disconnect";

    public static final int REQUEST_DISCONNECT = 10123;

    public static void rescheduleDisconnect()
    {
        Boolean shouldDisconnect = Config.isWifiWasConnected(App.getApp());

        // An unset flag (null) and true both skip scheduling; only false arms the alarm.
        if (shouldDisconnect != null && !shouldDisconnect) {
            // The same request code and action yield a matching PendingIntent, so a repeated call
            // replaces the earlier alarm and pushes its fire time to 90 s from now.
            pendingIntent = schedule(ACTION_DISCONNECT, REQUEST_DISCONNECT, DISCONNECT_TIMEOUT);
        }
    }

    public static void cancelSchedule()
    {
        Logger.i("Alarm", "cancelSchedule");

        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) App.getApp().getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            // Cleared so a second cancel does nothing.
            pendingIntent = null;
        }
    }

    static public PendingIntent schedule(String action, int id, long delay)
    {
        Intent intent = new Intent(App.getApp(), AlarmReceiver.class);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(App.getApp(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) App.getApp().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at a wall-clock time and wakes the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);

        return pendingIntent;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger.i("Alarm", "onReceive");

        // The action's value is never compared, so any non-null action launches the activity.
        if (intent.getAction() == null)
            return;

        Intent i = new Intent(context, CountdownActivity.class);
        // Required because the activity is started from a receiver context, not from an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
