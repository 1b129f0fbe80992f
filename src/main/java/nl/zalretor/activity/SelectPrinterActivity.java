package nl.zalretor.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

import nl.zalretor.App;
import nl.zalretor.R;

/**
 * Tab host with a network tab, when available, and a Bluetooth tab.
 */
public class SelectPrinterActivity extends TabActivity {

	/** Called when the activity is first created. */
	@SuppressWarnings("unused")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_printer_tabhost);

		Resources res = getResources(); // Resource object to get Drawables
		TabHost tabHost = getTabHost(); // The activity TabHost
		TabHost.TabSpec spec; // Resusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab

		try {
			// Loaded by name; when the class is not present the network tab is skipped and only
			// the Bluetooth tab is added.
			Class<?> nwClass = Class.forName("com.hp.androidPrint.SelectNetworkPrinterActivity");
			intent = new Intent().setClass(this, nwClass);
			spec = tabHost.newTabSpec("nw").setIndicator(res.getString(R.string.network), res.getDrawable(R.drawable.ic_tab_wifi)).setContent(intent);
			tabHost.addTab(spec);
		} catch (ClassNotFoundException e) {
		}

		// Bluetooth printer
		intent = new Intent().setClass(this, SelectBluetoothPrinterActivity.class);
		spec = tabHost.newTabSpec("bt").setIndicator(res.getString(R.string.bluetooth), res.getDrawable(R.drawable.ic_tab_bluetooth)).setContent(intent);
		tabHost.addTab(spec);

		// Index 1 is the Bluetooth tab only when the network tab was added; otherwise there is no
		// tab 1.
		tabHost.setCurrentTab(1);
	}

	@Override
	protected void onPause() {
		super.onPause();
		App.getApp().setIsActive(false);
	}

	@Override
	protected void onResume() {
		App.getApp().setIsActive(true);
		super.onResume();
	}

}
