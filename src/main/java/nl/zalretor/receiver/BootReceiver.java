/*
 * Receives broadcasts but ignores them; onReceive has an empty body.
 */
package nl.zalretor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
