package nl.zalretor.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import nl.zalretor.App;
import nl.zalretor.R;
import nl.zalretor.adapter.FileArrayAdapter;
import nl.zalretor.events.TerminateEvent;
import nl.zalretor.utils.BusHolder;

/**
 * File browser starting at /sdcard/; returns the chosen file's URI, or a picked image's URI, as
 * "Selected".
 */
public class SelectDocumentActivity extends ListActivity {

	private static final int SELECT_PICTURE = 1;

	private FileArrayAdapter mDocumentArrayAdapter = null;
	private Handler handler = null;
	private File mdir = null;
	private MenuItem galleryMenuItem = null;

	/**
	 * Case-insensitive by name, e.g. "a.txt" sorts before "B.txt".
	 */
	private class FileCompare implements Comparator<File> {
		public int compare(File f1, File f2) {
			return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
		}
	}

	@SuppressWarnings("deprecation")
	private void updatedir() {
		mDocumentArrayAdapter.clear();
		File f[] = mdir.listFiles();
		// unreadable directories list nothing
		if (f == null) {
			f = new File[0];
		}
		Arrays.sort(f, new FileCompare());
		setTitle(mdir.getAbsolutePath());
		try {
			// No ".." entry in a directory named "sdcard", in any letter case.
			if (!mdir.getName().equalsIgnoreCase("sdcard")) {
				Message msg = new Message();
				msg.obj = String.format("..\n" + "Folder");
				handler.sendMessage(msg);
			}

			for (File d : f) {
				if (d.isDirectory()) {
					Message msg = new Message();
					msg.obj = d.getName() + "\n" + "Folder";
					handler.sendMessage(msg);
				}
			}
			for (File d : f) {
				if (d.isFile()) {
					Message msg = new Message();
					msg.obj = d.getName() + "\n" + "File";
					handler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled or failed picks are ignored and the browser stays open.
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_PICTURE) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("Selected", intent.getData().toString());
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mdir = new File("/sdcard/");
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String data = (String) msg.obj;
				mDocumentArrayAdapter.add(data);
				mDocumentArrayAdapter.notifyDataSetChanged();
			}
		};
		ArrayList<String> list;
		list = new ArrayList<String>();
		mDocumentArrayAdapter = new FileArrayAdapter(this, list);
		setListAdapter(mDocumentArrayAdapter);
		updatedir();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Kept so onOptionsItemSelected can recognise the gallery entry.
		galleryMenuItem = menu.add(R.string.browsepictures);
		return true;
	}

	public void onGallery() {
		// Create an intent to make a file pick
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		TextView item_label = v.findViewById(R.id.label_FileItemName);
		TextView item_type = v.findViewById(R.id.label_FileItemType);
		String label = item_label.getText().toString();
		String type = item_type.getText().toString();
		// The row's type text, "Folder" or "File", decides between descending and returning a
		// result.
		if (type.compareTo("Folder") == 0) {
			if (label.compareTo("..") == 0)
				mdir = mdir.getParentFile();
			else
				mdir = new File(mdir, label);
			updatedir();
		} else {
			// mdir now points at the chosen file, not a directory.
			mdir = new File(mdir, label);
			Intent resultIntent = new Intent();
			resultIntent.putExtra("Selected", Uri.fromFile(new File(mdir.getAbsolutePath())).toString());
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == galleryMenuItem) {
			onGallery();
		}
		return true;
	}

	@Override
	protected void onPause() {
		App.getApp().setIsActive(false);
		// TerminateEvent is only received between onResume and onPause.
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
