package nl.zalretor.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

import nl.zalretor.App;
import nl.zalretor.R;
import nl.zalretor.adapter.DeviceArrayAdapter;

/**
 * Lists bonded Bluetooth devices and returns the chosen row with extras "Type" set to "Bluetooth"
 * and "Selected" holding the row label.
 */
public class SelectBluetoothPrinterActivity extends Activity {

	private static final int REQUEST_ENABLE_BT = 2;

	private Handler handler = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private DeviceArrayAdapter mBTArrayAdapter = null;
	private BTSearchTask btSearchTask = null;

	/**
	 * Posts one "name\naddress" message per bonded device to the handler, which adds it to the
	 * list.
	 */
	class BTSearchTask extends AsyncTask<Void, Void, Void> {

		private Handler m_handler = null;

		public BTSearchTask(Handler aHandler) {
			m_handler = aHandler;
		}

		/**
		 * After detaching, no further messages are posted, so a destroyed activity's adapter is
		 * not touched.
		 */
		public void detach() {
			m_handler = null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (mBluetoothAdapter != null) {
				try {
					Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
					if (pairedDevices.size() > 0) {
						for (BluetoothDevice device : pairedDevices) {
							Message msg = new Message();
							msg.obj = String.format("%s\n%s", device.getName(), device.getAddress());
							msg.arg1 = 2;
							if (m_handler != null)
								m_handler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_printer);
		// Created on the UI thread in onCreate, so handleMessage runs there and may touch the
		// adapter.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String data = (String) msg.obj;
				mBTArrayAdapter.add(data);
				mBTArrayAdapter.notifyDataSetChanged();
			}
		};
		ArrayList<String> list1;
		list1 = new ArrayList<String>();
		ListView lv1 = findViewById(R.id.listView_Devices);
		mBTArrayAdapter = new DeviceArrayAdapter(this, list1);
		lv1.setAdapter(mBTArrayAdapter);
		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The text of label_DeviceItem2 in the clicked row is what is returned as
				// "Selected".
				TextView textView = v.findViewById(R.id.label_DeviceItem2);
				String stringSelected = textView.getText().toString();
				Intent resultIntent = new Intent();
				resultIntent.putExtra("Type", String.format("Bluetooth"));
				resultIntent.putExtra("Selected", stringSelected);
				// When embedded in a tab host the result is set on the parent, since the parent's
				// result is what its caller receives.
				if (getParent() == null)
					setResult(Activity.RESULT_OK, resultIntent);
				else
					getParent().setResult(Activity.RESULT_OK, resultIntent);
				finish();
			}
		});
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			// Asks the user to enable Bluetooth; the list below is filled right away, and again
			// by a BTSearchTask once the user has enabled it (onActivityResult).
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			// With no bonded devices, or no Bluetooth adapter at all, the list stays empty.
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					String btInfo = String.format("%s\n%s", device.getName(), device.getAddress());
					mBTArrayAdapter.add(btInfo);
					mBTArrayAdapter.notifyDataSetChanged();
				}
			}
		}

		ArrayList<String> menu;
		menu = new ArrayList<String>();
		ListView lv2 = findViewById(R.id.listView_Menu);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, menu);
		// A single entry that opens the system Bluetooth settings.
		adapter.add(String.format("Bluetooth Settings"));
		lv2.setAdapter(adapter);
		lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent i = new Intent();
				i.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
				startActivity(i);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
			btSearchTask = new BTSearchTask(handler);
			btSearchTask.execute();
		}
	}

	@Override
	protected void onDestroy() {
		if (btSearchTask != null)
			btSearchTask.detach();
		super.onDestroy();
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

	@Override
	public void onStop() {
		super.onStop();
	}

}
