package nl.zalretor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.Timer;
import java.util.TimerTask;

import nl.zalretor.App;
import nl.zalretor.R;
import nl.zalretor.events.TerminateEvent;
import nl.zalretor.log.Logger;
import nl.zalretor.receiver.AlarmReceiver;
import nl.zalretor.utils.BusHolder;

/**
 * Shows a 30 second countdown before disconnecting; cancel or back keeps the connection and
 * reschedules the disconnect alarm.
 */
public class CountdownActivity extends Activity {

	/**
	 * Milliseconds; 30000 gives a countdown starting at 30 seconds.
	 */
	private static final int TIMEOUT = 30000;

	@BindView(R.id.textView)
	protected TextView textView;

	private Timer timer;
	private long started;

	/**
	 * Safe to call more than once, since the timer is nulled after cancelling.
	 */
	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	@Override
	public void onBackPressed() {
		stopTimer();
		AlarmReceiver.rescheduleDisconnect();
		super.onBackPressed();
	}

	@OnClick
	public void onCancel() {
		Logger.i("Countdown", "onCancel");
		stopTimer();
		AlarmReceiver.rescheduleDisconnect();
		finish();
	}

	@Override
	protected void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.countdown_activity);
		ButterKnife.bind(this);
		started = System.currentTimeMillis();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Integer division truncates, e.g. 29,400 ms elapsed gives (30000 - 29400) / 1000
				// = 0, which ends the countdown.
				final long countdown = (TIMEOUT - (System.currentTimeMillis() - started)) / 1000;
				// TimerTask runs on the timer's own thread, so view updates are handed to the UI
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						textView.setText(getString(R.string.disconnect_in_n_seconds, countdown));
						// The timer is stopped at 0, so that TerminateEvent is posted once.
						if (countdown <= 0 && timer != null) {
							stopTimer();
							BusHolder.post(new TerminateEvent());
							finish();
						}
					}
				});
			}
		}, 0, 1000);
	}

	@OnClick
	public void onDisconnect() {
		Logger.i("Countdown", "onDisconnect");
		stopTimer();
		BusHolder.post(new TerminateEvent());
		finish();
	}

	@Override
	protected void onPause() {
		App.getApp().setIsActive(false);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.getApp().setIsActive(true);
	}

}
