/*
 * Checks that PrintActivity closes when the screens opened over it end, with printer type "epson",
 * the printer's AP in the scan results and Wi-Fi switched off. Robolectric only records started
 * activities, so started picks the next intent of a given type from the shadow's queue, and show
 * builds that screen. Before building it, show pauses the screens beneath, and also stops them
 * unless the new screen's theme floats or is translucent. shown, paused and stopped track those
 * controllers, so tearDown takes each one to destroyed without repeating a step. Cancelling the
 * password prompt, confirming the countdown and letting the countdown run out must each finish the
 * print screen.
 */
package nl.zalretor;

import static nl.zalretor.CoreTestSupport.await;
import static nl.zalretor.printer.EpsonPrinterTest.threeColourPdf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.elrerex.license.server.LicenseServer;
import nl.zalretor.activity.CountdownActivity;
import nl.zalretor.activity.PasswordActivity;
import nl.zalretor.receiver.AlarmReceiver;
import nl.zalretor.statemachine.WiFiMachine;
import nl.zalretor.utils.FlosstickDi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowScanResult;

/**
 * The printer's Wi-Fi is in range, its password not yet known, and the phone's Wi-Fi was off. The
 * password prompt and the disconnect countdown open over the print screen, and their end closes it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PromptsOverPrintScreenTest {

    private final App app = App.getApp();
    private LicenseServer licenceServer;
    private ActivityController<PrintActivity> screen;
    /**
     * Every controller that show built, in order; each one is destroyed in tearDown.
     */
    private final List<ActivityController<?>> shown = new ArrayList<>();
    /**
     * Controllers already paused or stopped, so neither show nor tearDown repeats that lifecycle
     * step.
     */
    private final Set<ActivityController<?>> paused = new HashSet<>();
    private final Set<ActivityController<?>> stopped = new HashSet<>();

    @Before
    public void setUp() throws Exception {
        licenceServer = CoreTestSupport.preparePrintScreen(app, "epson");
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Wi-Fi is off at the start, as the class describes, and the only scan result is the
        // printer's AP.
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("DIRECT-standin", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -40, 2437)));
    }

    @After
    public void tearDown() {
        // The prompt lets only one of itself live at a time, so each one ends here.
        for (ActivityController<?> controller : shown) {
            // Screens that show already paused or stopped skip that step here.
            if (!paused.contains(controller)) controller.pause();
            if (!stopped.contains(controller)) controller.stop();
            controller.destroy();
        }
        CoreTestSupport.stopLicenceServer(licenceServer);
    }

    /** Print all on the print screen, which asks for the printer's password. */
    private Intent printAll() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(threeColourPdf(app)), "application/pdf");
        screen = Robolectric.buildActivity(PrintActivity.class, intent).setup();
        WiFiMachine wifi = FlosstickDi.getRootFloss().get(WiFiMachine.class);
        // Ready means the button is enabled and the Wi-Fi machine sees the AP.
        assertTrue(await(() -> screen.get().findViewById(R.id.button_print_all).isEnabled()
                && wifi.getState().getValue() == WiFiMachine.State.ApAvailable, 100, 300));
        screen.get().findViewById(R.id.button_print_all).performClick();
        // With no password stored, Print all goes on to PasswordActivity.
        return started(PasswordActivity.class);
    }

    /** The next screen of the type that the app starts; the licence check starts its own on the way. */
    private Intent started(Class<? extends Activity> type) throws Exception {
        // A one-element array, because the lambda can only write into an effectively final
        // variable.
        Intent[] found = new Intent[1];
        assertTrue(await(() -> {
            // Takes started intents off the queue until one of the wanted type turns up; others,
            // such as the licence check's, are dropped.
            for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (type.getName().equals(next.getComponent().getClassName())) found[0] = next;
            }
            return found[0] != null;
        }, 100, 50));
        return found[0];
    }

    /**
     * Opens the started screen as Android does: the screens under it are paused, and stopped too
     * unless its window floats or is translucent.
     */
    private <T extends Activity> ActivityController<T> show(Class<T> type, Intent started, ActivityController<?>... under) throws Exception {
        // The activity's theme from the manifest decides how the screens below are treated.
        ActivityInfo info = app.getPackageManager().getActivityInfo(started.getComponent(), 0);
        Resources.Theme theme = app.getResources().newTheme();
        theme.applyStyle(info.getThemeResource(), true);
        TypedArray window = theme.obtainStyledAttributes(new int[] {android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
        // Opaque only when neither windowIsFloating nor windowIsTranslucent is set; both count as
        // false if missing.
        boolean opaque = !window.getBoolean(0, false) && !window.getBoolean(1, false);
        window.recycle();
        for (ActivityController<?> below : under) {
            // Set.add returns false for a screen already in the set, so each screen is paused or
            // stopped at most once across calls.
            if (paused.add(below)) below.pause();
            if (opaque && stopped.add(below)) below.stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, started).setup();
        shown.add(controller);
        return controller;
    }

    @Test
    public void cancelInThePasswordPromptClosesThePrintScreen() throws Exception {
        // The print screen lies under the prompt.
        ActivityController<PasswordActivity> password = show(PasswordActivity.class, printAll(), screen);
        password.get().findViewById(R.id.btnCancel).performClick();
        // Idling runs the posted work before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(password.get().isFinishing());
        assertTrue(screen.get().isFinishing());
    }

    /** The prompt set the disconnect alarm; when it goes off, the receiver opens the countdown. */
    private ActivityController<CountdownActivity> countdown() throws Exception {
        ActivityController<PasswordActivity> password = show(PasswordActivity.class, printAll(), screen);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Only alarms whose saved intent carries the disconnect action are fired, by calling the
        // receiver directly.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (AlarmReceiver.ACTION_DISCONNECT.equals(intent.getAction())) new AlarmReceiver().onReceive(app, intent);
        }
        // The countdown opens over both the print screen and the prompt.
        return show(CountdownActivity.class, started(CountdownActivity.class), screen, password);
    }

    @Test
    public void disconnectInTheCountdownClosesThePrintScreenAtOnce() throws Exception {
        ActivityController<CountdownActivity> countdown = countdown();
        // OK is the disconnect choice, which must close both screens without waiting.
        countdown.get().findViewById(R.id.btnOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(countdown.get().isFinishing());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void theCountdownReachingZeroClosesThePrintScreen() throws Exception {
        ActivityController<CountdownActivity> countdown = countdown();
        // The print screen is still open while the countdown runs.
        assertFalse(screen.get().isFinishing());
        // The countdown runs on a java.util.Timer in real time: 30 s.
        assertTrue(CoreTestSupport.awaitRealTime(() -> screen.get().isFinishing(), 40000));
        // The countdown screen ends as well once its time is up.
        assertTrue(countdown.get().isFinishing());
    }
}
