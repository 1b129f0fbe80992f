/*
 * Schedules a single wakeup alarm one hour ahead and, when it fires, passes control to the recheck
 * handler obtained from LicenseChecker. scheduleAlarm builds a broadcast PendingIntent aimed back
 * at this receiver and keeps it in the companion, so cancelAlarm can later cancel that same alarm.
 * onReceive acts only on broadcasts carrying the private recheck action.
 */
package nl.elrerex.license

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == recheckAction) {
            // The alarm is dropped when no checker is registered.
            val d: LicenseChecker.RecheckHandler? = LicenseChecker.getRecheckHandler()
            if (d != null) {
                d.recheck()
            }
        }
    }

    companion object {
        /**
         * Built from this receiver's canonical class name, which makes the action specific to this
         * receiver.
         */
        private val recheckAction: String = "${AlarmReceiver::class.java.canonicalName!!}.action.recheck"
        private var wakeIntent: PendingIntent?=null
        private const val recheckCode: Int = 10224
        /**
         * 1000 ms × 3600 = 3,600,000 ms, one hour.
         */
        private const val recheckTimeMilliSeconds: Long = (1000L * 3600L)

        fun cancelAlarm(context: Context) {
            if (wakeIntent != null) {
                val alarmManager: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarmManager.cancel(wakeIntent)
                wakeIntent = null
            }
        }

        fun scheduleAlarm(context: Context) {
            wakeIntent = createPendingIntent(context, recheckAction, recheckCode, recheckTimeMilliSeconds)
        }

        private fun createPendingIntent(context: Context, action: String, requestCode: Int, delayMillis: Long): PendingIntent {
            val intent: Intent = Intent(context, AlarmReceiver::class.java)
            intent.action = action

            // FLAG_UPDATE_CURRENT with the same request code and intent yields a matching
            // PendingIntent, so scheduling again replaces the pending alarm instead of adding a
            // second one.
            val alarmIntent: PendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val alarmManager: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, alarmIntent)

            return alarmIntent
        }
    }
}
