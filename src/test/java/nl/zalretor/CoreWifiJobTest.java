/*
 * Drives the Wi-Fi, meta and printer state machines, taken from the root injector, through one
 * printer job, with the WifiManager shadow standing in for the radio. The scan results offer a
 * single WPA2 access point, and setConnectionInfo decides which network counts as joined at each
 * step. In the first test the Wi-Fi machine reaches ApAvailable, and MetaMachine.print asks for
 * the password through PasswordActivity. The stored password then feeds the join, PrinterMachine
 * reaches Printing, and leaving the app turns Wi-Fi back off and drops the network request. The
 * second test checks that a join stays Connecting while the old network is still reported. Both
 * tests need the app to be inactive at first, so that the Wi-Fi machine settles in Stopped before
 * the app is made active.
 */
package nl.zalretor;

import static nl.zalretor.CoreTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.squareup.otto.Subscribe;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import nl.zalretor.activity.PasswordActivity;
import nl.zalretor.events.PrintFinishedEvent;
import nl.zalretor.statemachine.MetaMachine;
import nl.zalretor.statemachine.PrinterMachine;
import nl.zalretor.statemachine.WiFiMachine;
import nl.zalretor.utils.BusHolder;
import nl.zalretor.utils.Config;
import nl.zalretor.utils.FlosstickDi;

/** Job: a printer AP is seen, the password is asked for, the printer's Wi-Fi is joined and the print handed on. */
@RunWith(RobolectricTestRunner.class)
public class CoreWifiJobTest {
    /**
     * SSID of the only access point in the scan results. The password screen must hand it back as
     * EXTRA_NAME, and the stored password is read back under it.
     */
    private static final String PRINTER = "DIRECT-4B-EPSON-XP";

    /**
     * Builds a connection info for the given SSID whose supplicant state is COMPLETED, the form a
     * finished join takes in these tests.
     */
    private static WifiInfo joined(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        return info;
    }

    @Test
    public void printerApPasswordConnectPrintAndRestore() throws Exception {
        App app = App.getApp();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off, so later asserts can show that the app switched it on and, on leaving,
        // switched it off again.
        wifiManager.setWifiEnabled(false);
        // A home network is reported as joined before any job, so the printer join has to replace
        // it.
        shadowOf(wifiManager).setConnectionInfo(joined("HomeNet"));
        // The one scan result, so the Wi-Fi machine has exactly one printer AP to find.
        shadowOf(wifiManager).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance(PRINTER, "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -40, 2437)));
        // The test drives these instances directly and builds no machines of its own.
        WiFiMachine wifi = FlosstickDi.getRootFloss().get(WiFiMachine.class);
        MetaMachine meta = FlosstickDi.getRootFloss().get(MetaMachine.class);
        PrinterMachine printer = FlosstickDi.getRootFloss().get(PrinterMachine.class);

        // Started before any screen was in front, the Wi-Fi machine stops; then a screen comes to the front.
        assertTrue(await(() -> wifi.getState().getValue() == WiFiMachine.State.Stopped, 1000, 100));
        // The condition never holds, so this wait only lets time pass before the app turns active;
        // its result is ignored.
        await(() -> false, 1000, 4);
        // Marking the app active restarts the machine, which switches Wi-Fi on and finds the
        // scanned AP, as the asserts after it check.
        app.setIsActive(true);
        assertTrue(await(() -> wifi.getState().getValue() == WiFiMachine.State.ApAvailable, 500, 100));
        assertTrue(wifiManager.isWifiEnabled());
        // The flag is FALSE, which fits Wi-Fi having been off when the app took over.
        assertEquals(Boolean.FALSE, Config.isWifiWasConnected(app));

        // Starts the job with a file path, page list [0] and an empty intent. MetaMachine must
        // move to Connecting and start PasswordActivity for the AP.
        meta.print("/tmp/doc.pdf", Collections.singletonList(0), new Intent());
        assertTrue(await(() -> meta.getState().getValue() == MetaMachine.State.Connecting, 100, 100));
        // Robolectric records started activities rather than running them, so the intent is taken
        // from the shadow and the screen is built by hand below.
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals(PRINTER, asked.getStringExtra(PasswordActivity.EXTRA_NAME));

        // setup() runs create, start and resume, so the views exist before text is entered.
        ActivityController<PasswordActivity> password = Robolectric.buildActivity(PasswordActivity.class, asked).setup();
        ((EditText) password.get().findViewById(R.id.editText)).setText(" secret ");
        // Joining the printer's network first drops the current one.
        shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance());
        // Pressing OK stores the password under the AP's name with the spaces typed around it
        // trimmed, and hands it on to the join.
        password.get().findViewById(R.id.btnOk).performClick();
        assertEquals("secret", Config.getPrinterPassword(app, PRINTER));

        // The connection info is empty at this point, so the machine waits in Connecting until the
        // next line reports the printer AP as joined.
        assertTrue(await(() -> wifi.getState().getValue() == WiFiMachine.State.Connecting, 100, 100));
        shadowOf(wifiManager).setConnectionInfo(joined(PRINTER));
        // Once the printer's network is reported, the printer machine reaches Printing and the
        // Wi-Fi machine must stand at Connected.
        assertTrue(await(() -> printer.getState().getValue() == PrinterMachine.State.Printing, 1000, 100));
        assertEquals(WiFiMachine.State.Connected, wifi.getState().getValue());

        // The password screen is taken through the rest of its lifecycle, so it does not outlast
        // the test.
        password.pause().stop().destroy();
        // Leaving the app gives back the Wi-Fi state from before: it was off.
        app.setIsActive(false);
        // Restoring the earlier Wi-Fi state happens after the app goes inactive, hence the wait
        // rather than a direct check.
        assertTrue(await(() -> !wifiManager.isWifiEnabled(), 500, 100));
        // Nor does the request for the printer's network stay.
        assertTrue(await(() -> shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty(), 100, 50));

        // The job went to the Epson printer, which is not on this network. It ends here, so its
        // "not found" status reaches no later test's screen.
        BusHolder.register(this);
        // The test is registered on the bus only for this wait, so onPrintFinished sets the flag
        // when this job's PrintFinishedEvent arrives, within up to 90000 ms.
        boolean ended = CoreTestSupport.awaitRealTime(() -> finished, 90000);
        // Unregistered before the assert, so a failed wait does not leave the test subscribed.
        BusHolder.unregister(this);
        assertTrue(ended);
    }

    /**
     * Calls connect directly, skipping MetaMachine and the password screen, and checks that a join
     * does not end early while HomeNet is still reported.
     */
    @Test
    public void connectingGoesOnWhileTheOldNetworkIsStillJoined() throws Exception {
        App app = App.getApp();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance(PRINTER, "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -40, 2437)));
        WiFiMachine wifi = FlosstickDi.getRootFloss().get(WiFiMachine.class);
        // Same start as the first test: Stopped first, a pause, then the app made active.
        assertTrue(await(() -> wifi.getState().getValue() == WiFiMachine.State.Stopped, 1000, 100));
        await(() -> false, 1000, 4);
        shadowOf(wifiManager).setConnectionInfo(joined("HomeNet"));
        app.setIsActive(true);
        assertTrue(await(() -> wifi.getState().getValue() == WiFiMachine.State.ApAvailable, 500, 100));

        // The SSID and password are given here, so no prompt is involved.
        wifi.connect(PRINTER, "secret");
        assertTrue(await(() -> wifi.getState().getValue() == WiFiMachine.State.Connecting, 100, 100));
        // The 2 s state check still sees HomeNet, and leaves the join to its own timeout.
        shadowOf(wifiManager).setConnectionInfo(joined("HomeNet"));
        // awaitRealTime returning false means the state stayed Connecting for all 5000 ms.
        assertFalse(CoreTestSupport.awaitRealTime(() -> wifi.getState().getValue() != WiFiMachine.State.Connecting, 5000));
    }

    /**
     * Set by onPrintFinished; only the first test registers to receive it.
     */
    private boolean finished;

    /**
     * The bus calls this for each PrintFinishedEvent posted while the test is registered.
     */
    @Subscribe
    public void onPrintFinished(PrintFinishedEvent event) {
        finished = true;
    }
}
