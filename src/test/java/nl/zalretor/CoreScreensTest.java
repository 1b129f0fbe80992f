/*
 * Covers the smaller screens and the alarm. The disconnect alarm starts CountdownActivity, whose
 * end posts a TerminateEvent. The password screen's Cancel closes other screens, and the settings
 * reset-password preference forgets a stored password. The document and Bluetooth pickers return
 * their choice in a result intent's "Selected" extra. Terminations counts TerminateEvent posts on
 * the bus, so the countdown test can show the event comes once.
 */
package nl.zalretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.squareup.otto.Subscribe;

import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import nl.zalretor.activity.CountdownActivity;
import nl.zalretor.activity.PasswordActivity;
import nl.zalretor.activity.SelectBluetoothPrinterActivity;
import nl.zalretor.activity.SelectDocumentActivity;
import nl.zalretor.activity.SettingsActivity;
import nl.zalretor.events.TerminateEvent;
import nl.zalretor.receiver.AlarmReceiver;
import nl.zalretor.utils.BusHolder;
import nl.zalretor.utils.Config;

@RunWith(RobolectricTestRunner.class)
public class CoreScreensTest {
    public static class Terminations {
        /**
         * The count of TerminateEvents received while this object is registered.
         */
        int count;

        @Subscribe
        public void onTerminate(TerminateEvent event) {
            count++;
        }
    }

    @Test
    public void disconnectAlarmStartsCountdownThatTerminatesOnce() throws Exception {
        App app = App.getApp();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // With the Wi-Fi flag unset, rescheduling sets no alarm; once the flag is stored as false,
        // an alarm is set.
        AlarmReceiver.rescheduleDisconnect();
        assertNull(alarms.getNextScheduledAlarm());
        Config.setWifiWasConnected(app, false);
        AlarmReceiver.rescheduleDisconnect();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Trigger time minus now must be 90000 ms, about 90 s, allowing 1000 ms for the time the
        // calls took.
        assertEquals(90000, alarm.getTriggerAtMs() - System.currentTimeMillis(), 1000);

        // onReceive is called directly with the disconnect action; the started intent is reused
        // for both countdown screens below.
        new AlarmReceiver().onReceive(app, new Intent(AlarmReceiver.ACTION_DISCONNECT));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CountdownActivity.class.getName(), started.getComponent().getClassName());

        Terminations terminations = new Terminations();
        // Registering before the countdown is built ensures its post is counted.
        BusHolder.register(terminations);
        ActivityController<CountdownActivity> countdown = Robolectric.buildActivity(CountdownActivity.class, started).setup();
        // The countdown runs on a java.util.Timer in real time: 30 s.
        CoreTestSupport.awaitRealTime(() -> terminations.count > 0, 40000);
        assertEquals(1, terminations.count);
        assertTrue(countdown.get().isFinishing());
        // Another 2.5 s of real time and a looper run must add no second event, so the countdown
        // fires only once.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, terminations.count);

        // Cancel keeps the connection and sets the alarm again.
        AlarmReceiver.cancelSchedule();
        // cancelSchedule leaves no alarm, so any alarm found after Cancel was set by the button.
        assertNull(alarms.getNextScheduledAlarm());
        ActivityController<CountdownActivity> again = Robolectric.buildActivity(CountdownActivity.class, started).setup();
        // The second countdown is built from the same intent, and its Cancel button is clicked
        // before the timer ends.
        again.get().findViewById(R.id.btnCancel).performClick();
        // Runs ButterKnife's re-enable of clicks, which is shared by all screens.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarms.getNextScheduledAlarm());
        assertTrue(again.get().isFinishing());
        // Unregistering keeps the counter from receiving later posts on the shared bus.
        BusHolder.unregister(terminations);
    }

    @Test
    public void passwordCancelClosesSettingsAndDocumentScreens() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ActivityController<SelectDocumentActivity> documents = Robolectric.buildActivity(SelectDocumentActivity.class).setup();
        // Settings and the document browser are open under the password screen, which gets a
        // network name through EXTRA_NAME.
        ActivityController<PasswordActivity> password = Robolectric.buildActivity(PasswordActivity.class,
                new Intent().putExtra(PasswordActivity.EXTRA_NAME, "DIRECT-xy")).setup();
        password.get().findViewById(R.id.btnCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(password.get().isFinishing());
        // Cancel on the password screen must close it and both screens opened before it.
        assertTrue(settings.get().isFinishing());
        assertTrue(documents.get().isFinishing());
        password.pause().stop().destroy();
    }

    @Test
    public void settingsResetPasswordForgetsStoredPassword() throws Exception {
        App app = App.getApp();
        Config.setPrinterSsid(app, "DIRECT-xy");
        Config.setPrinterPassword(app, "DIRECT-xy", "secret");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        assertNotNull(screen.findPreference("printerType"));
        // The reset item is taken to be the last preference on the screen, so adding a preference
        // after it changes what this test gets.
        DialogPreference reset = (DialogPreference) screen.getPreference(screen.getPreferenceCount() - 1);
        // onDialogClosed is protected in DialogPreference, so reflection calls it as the dialog
        // would: false for a dismissed dialog, true for a confirmed one.
        Method closed = DialogPreference.class.getDeclaredMethod("onDialogClosed", boolean.class);
        closed.setAccessible(true);
        closed.invoke(reset, false);
        // A dismissed dialog keeps the password; only the positive close clears it.
        assertEquals("secret", Config.getPrinterPassword(app, "DIRECT-xy"));
        closed.invoke(reset, true);
        assertNull(Config.getPrinterPassword(app, "DIRECT-xy"));
    }

    @Test
    public void pictureChooserReturnsContentUri() {
        SelectDocumentActivity documents = Robolectric.buildActivity(SelectDocumentActivity.class).setup().get();
        // onGallery must start a chooser for a result instead of listing files.
        documents.onGallery();
        Intent chooser = shadowOf(documents).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(documents).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals(Activity.RESULT_OK, shadowOf(documents).getResultCode());
        // The picked content URI comes back unchanged as a string under "Selected", with
        // RESULT_OK.
        assertEquals(picture.toString(), shadowOf(documents).getResultIntent().getStringExtra("Selected"));
    }

    @Test
    public void bluetoothPickerReturnsBondedDevice() {
        App app = App.getApp();
        // BLUETOOTH_CONNECT is granted so the picker can read bonded devices and their names.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Pocket 50% printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        SelectBluetoothPrinterActivity picker = Robolectric.buildActivity(SelectBluetoothPrinterActivity.class).setup().get();
        ListView devices = picker.findViewById(R.id.listView_Devices);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, devices.getAdapter().getCount());
        // Each row joins the device name and its address with a newline; the % in the name is kept
        // as is.
        assertEquals("Pocket 50% printer\n00:11:22:33:44:55", devices.getAdapter().getItem(0));
        shadowOf(devices).performItemClick(0);
        Intent result = shadowOf(picker).getResultIntent();
        // The result carries the address under "Selected" and "Bluetooth" under "Type".
        assertEquals("00:11:22:33:44:55", result.getStringExtra("Selected"));
        assertEquals("Bluetooth", result.getStringExtra("Type"));
        // Right after the click the picker must not yet be destroyed.
        assertFalse(picker.isDestroyed());
    }

    @Test
    public void bluetoothSwitchedOnFromThePickerListsTheBondedDevices() throws Exception {
        shadowOf(App.getApp()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        SelectBluetoothPrinterActivity picker = Robolectric.buildActivity(SelectBluetoothPrinterActivity.class).setup().get();
        // With the adapter off, the picker's first step is an ACTION_REQUEST_ENABLE request for a
        // result.
        Intent enable = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
        // Answering OK with no data, after the adapter was enabled and given a bonded device, must
        // fill the list within 50 steps of 100 ms.
        shadowOf(picker).receiveResult(enable, Activity.RESULT_OK, null);
        ListView devices = picker.findViewById(R.id.listView_Devices);
        assertTrue(CoreTestSupport.await(() -> devices.getAdapter().getCount() == 1, 100, 50));
    }
}
