/*
 * Translates Wi-Fi broadcasts into events on the shared WiFiMachine. It first reads the adapter
 * state extra and forwards only disabled and enabled to the machine, merely logging the
 * transitional and unknown states. It then checks the active network on its own and reports a
 * connection when that network is Wi-Fi. Both checks run on every broadcast, so one intent can
 * produce two machine calls.
 */
package nl.zalretor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import nl.zalretor.log.Logger;
import nl.zalretor.statemachine.WiFiMachine;
import nl.zalretor.utils.FlosstickDi;

/**
 * Receives Wifi Broadcasts and logs changes to wifi
 */
public class WifiReceiver extends BroadcastReceiver
{
	public static final String TAG = "WifiReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Broadcasts without this extra default to UNKNOWN, which lands in the default branch and
		// is only logged.
		int wifi_state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
		WiFiMachine wiFiMachine = FlosstickDi.getRootFloss().get(WiFiMachine.class);


		switch (wifi_state)
		{
			case WifiManager.WIFI_STATE_DISABLED:
				Logger.d(TAG, "Wifi state - Disabled");
				wiFiMachine.onWiFiDisabled();
				break;
			case WifiManager.WIFI_STATE_DISABLING:
				Logger.d(TAG, "Wifi state - Disabling");
				break;
			case WifiManager.WIFI_STATE_ENABLED:
				Logger.d(TAG, "Wifi state - Enabled");
				wiFiMachine.onWiFiEnabled();
				break;
			case WifiManager.WIFI_STATE_ENABLING:
				Logger.d(TAG, "Wifi state - Enabling");
				break;
			default:
				Logger.d(TAG, "Wifi state - " + wifi_state);
				break;
		}


		// Runs regardless of the state extra, so onWiFiConnected is called again on each broadcast
		// while a Wi-Fi network stays active.
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

		if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
			Logger.d(TAG, "Have Wifi Connection");
			wiFiMachine.onWiFiConnected();
		} else {
			Logger.d(TAG, "Don't have Wifi Connection");
		}
	}
}
