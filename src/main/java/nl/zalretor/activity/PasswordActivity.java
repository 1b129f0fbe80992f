package nl.zalretor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.concurrent.atomic.AtomicInteger;

import nl.zalretor.App;
import nl.zalretor.R;
import nl.zalretor.events.TerminateEvent;
import nl.zalretor.log.Logger;
import nl.zalretor.receiver.AlarmReceiver;
import nl.zalretor.statemachine.MetaMachine;
import nl.zalretor.utils.BusHolder;
import nl.zalretor.utils.Config;
import nl.zalretor.utils.FlosstickDi;

/**
 * Asks for the Wi-Fi password of the printer named in EXTRA_NAME and stores it.
 */
public class PasswordActivity extends Activity {

	/**
	 * Shared across instances: only the first concurrently alive instance shows its UI.
	 */
	private static final AtomicInteger instanceCount = new AtomicInteger();
	public static final String EXTRA_NAME = "extra.name";

	public static final String TAG = "PasswordActivity";

	@BindView(R.id.textView)
	protected TextView textView;

	@BindView(R.id.editText)
	protected EditText editText;

	@BindView(R.id.btnOk)
	protected Button btnOk;

	private String printerName;

	@OnClick
	public void onCancel() {
		Logger.i(TAG, "Setting password canceled");
		finish();
		// Posted after finish so that other open screens close as well.
		BusHolder.post(new TerminateEvent());
	}

	@OnClick
	public void onConnect() {
		// Disabled first so a second tap cannot store the password twice.
		btnOk.setEnabled(false);
		// Surrounding whitespace is removed; an empty entry is stored as is.
		String password = editText.getText().toString().trim();
		Logger.i(TAG, "Setting password for printer: " + printerName);
		// Password and SSID are saved before the state machine is notified.
		Config.setPrinterPassword(this, printerName, password);
		Config.setPrinterSsid(this, printerName);
		FlosstickDi.getRootFloss().get(MetaMachine.class).onWiFiPasswordEntered();
		finish();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The duplicate also increments; it is finished and its onDestroy decrements again,
		// keeping the count balanced.
		if (instanceCount.incrementAndGet() > 1) {
			Logger.i(TAG, "onCreate: already active");
			finish();
			return;
		}
		Logger.i(TAG, "onCreate");
		setContentView(R.layout.printer_password_activity);
		ButterKnife.bind(this);
		Intent intent = getIntent();
		printerName = intent.getStringExtra(EXTRA_NAME);
		textView.setText(getString(R.string.enterPrinterPassword, printerName));
		AlarmReceiver.rescheduleDisconnect();
	}

	@Override
	protected void onDestroy() {
		Logger.i(TAG, "onDestroy");
		instanceCount.decrementAndGet();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logger.i(TAG, "onNewIntent");
		super.onNewIntent(intent);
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
