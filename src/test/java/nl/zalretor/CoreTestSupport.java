package nl.zalretor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import nl.elrerex.license.server.LicenseServer;
import nl.zalretor.utils.Config;

/** Runs the main looper and real time until a condition holds: the machines work on other threads. */
final class CoreTestSupport {
    static boolean await(BooleanSupplier condition, long stepMillis, int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** Runs the main looper while real time passes, for work on a java.util.Timer or a thread that sleeps. */
    static boolean awaitRealTime(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /**
     * The print screen's permissions are granted, the app's printer type is set, and the licence
     * check goes to a stand-in server, which the caller stops and clears with stopLicenceServer.
     */
    static LicenseServer preparePrintScreen(Application app, String printerType) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        LicenseServer licenceServer = LicenseServer.start(0);
        System.setProperty("license.server", licenceServer.baseUrl());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("printerType", printerType).commit();
        return licenceServer;
    }

    static void stopLicenceServer(LicenseServer licenceServer) {
        licenceServer.stop();
        System.clearProperty("license.server");
    }

    /** The device sees the printer's Wi-Fi and is on it (this machine, loopback), and the app has stored its password. */
    static void joinPrinterWifi(Application app, String ssid) {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -40, 2437)));
        Config.setPrinterPassword(app, ssid, "standin");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
    }
}
