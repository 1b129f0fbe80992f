/*
 * Exercises how the print screen reacts to input from outside: the permission and location
 * prompts, a printer type changed in settings, a TerminateEvent on the bus, an activator-exit
 * local broadcast, and the Canon menu item that clears a stored password. Each test builds
 * PrintActivity through an ActivityController and changes one input. It then checks whether the
 * screen is finishing, what it stored, or what it showed.
 */
package nl.zalretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.zalretor.activity.SettingsActivity;
import nl.zalretor.events.TerminateEvent;
import nl.zalretor.utils.BusHolder;

@RunWith(RobolectricTestRunner.class)
public class CorePrintScreenTest {
    @Test
    public void asksForPermissionsThenForLocation() {
        App app = App.getApp();
        // With nothing granted, setup must request permissions under code 52, including coarse
        // location, and show no dialog yet.
        ActivityController<PrintActivity> print = Robolectric.buildActivity(PrintActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(print.get()).getLastRequestedPermission();
        assertEquals(52, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Permissions are granted and both location providers are turned off; pause and resume
        // make the screen check again.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        print.pause().resume();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        // The prompt's message must be the gps_network_not_enabled string.
        assertEquals(app.getString(R.string.gps_network_not_enabled), shadowOf(prompt).getMessage().toString());
    }

    @Test
    public void printerTypeChangeRestartsTheScreen() {
        App app = App.getApp();
        Intent document = new Intent(app, PrintActivity.class);
        ActivityController<PrintActivity> print = Robolectric.buildActivity(PrintActivity.class, document).setup();
        // The print screen is paused while settings are in front, as when the user opens them from
        // it.
        print.pause();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // What the list's dialog does with the chosen entry.
        ((ListPreference) settings.getPreferenceScreen().findPreference("printerType")).setValue("hp");
        // On resume the new type must finish this screen, start a fresh PrintActivity, and make
        // App report HP for the stored "hp" value.
        print.resume();
        assertTrue(print.get().isFinishing());
        assertEquals(PrintActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(PrintActivity.PrinterType.HP, app.getPrinterType());
    }

    @Test
    public void terminateEventClosesThePrintScreen() {
        ActivityController<PrintActivity> print = Robolectric.buildActivity(PrintActivity.class).setup();
        BusHolder.post(new TerminateEvent());
        // Idling delivers the posted event on the main thread before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(print.get().isFinishing());
    }

    @Test
    public void declinedActivationClosesThePrintScreen() {
        // A screen that a restart destroyed no longer listens.
        ActivityController<PrintActivity> gone = Robolectric.buildActivity(PrintActivity.class).setup().pause().stop().destroy();
        // Built after gone was destroyed, this is the only live print screen when activator-exit
        // is sent.
        ActivityController<PrintActivity> print = Robolectric.buildActivity(PrintActivity.class).setup();
        android.support.v4.content.LocalBroadcastManager.getInstance(App.getApp()).sendBroadcast(new Intent("activator-exit"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(print.get().isFinishing());
        // The destroyed screen must not react, so its receiver no longer listens after destroy.
        assertFalse(gone.get().isFinishing());
    }

    @Test
    public void canonMenuItemForgetsStoredPassword() {
        App app = App.getApp();
        // The Canon type and an installed package named CANON_PACKAGE_NAME are set before setup,
        // so the screen built next sees them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("printerType", "canon").commit();
        android.content.pm.PackageInfo plugin = new android.content.pm.PackageInfo();
        plugin.packageName = PrintActivity.CANON_PACKAGE_NAME;
        shadowOf(app.getPackageManager()).installPackage(plugin);
        // A stored SSID and a password for it give the menu item something to forget.
        nl.zalretor.utils.Config.setPrinterSsid(app, "ip110series-x");
        nl.zalretor.utils.Config.setPrinterPassword(app, "ip110series-x", "secret");
        PrintActivity print = Robolectric.buildActivity(PrintActivity.class).setup().get();
        android.view.Menu menu = shadowOf(print).getOptionsMenu();
        android.view.MenuItem reset = null;
        // The reset item is found by its title; reset stays null when no item has that title.
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(R.string.pref_title_reset_password).equals(menu.getItem(i).getTitle().toString())) reset = menu.getItem(i);
        }
        // Selecting the item must remove the password stored for the current printer SSID.
        print.onOptionsItemSelected(reset);
        assertNull(nl.zalretor.utils.Config.getPrinterPassword(app, "ip110series-x"));
    }
}
