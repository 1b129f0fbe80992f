package nl.zalretor.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.squareup.otto.Subscribe;

import nl.zalretor.App;
import nl.zalretor.R;
import nl.zalretor.events.TerminateEvent;
import nl.zalretor.utils.BusHolder;

/**
 * SettingsActivity manages global setting.
 */

public class SettingsActivity extends PreferenceActivity {

	/**
	 * Shows the preferences from R.xml.settings.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}

	@Override
	protected void onPause() {
		App.getApp().setIsActive(false);
		// TerminateEvent is only received between onResume and onPause, and closes this screen.
		BusHolder.unregister(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.getApp().setIsActive(true);
		BusHolder.register(this);
	}

	@Subscribe
	public void onTerminate(TerminateEvent event) {
		finish();
	}

}
