/*
 * Keeps the app's settings between runs in the Context's default SharedPreferences: the chosen
 * printer SSID, a password stored under each SSID, a printer hash, and whether Wi-Fi was connected
 * plus an older access point name. Each String setter goes through putString, which removes the
 * key when given null, so the matching getter falls back to its default again. All writes use
 * apply(), so later reads in the process see the new value at once while the disk write finishes
 * in the background. It also tells whether a named package is installed.
 */
package nl.zalretor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import nl.zalretor.App;

/**
 * Settings the app keeps between runs, in the default SharedPreferences.
 */
public class Config {
    private static final String PRINTER_SSID = "printer_ssid";
    /**
     * The trailing underscore makes this a prefix, not a whole key: the SSID is appended, so each
     * network keeps its own password, e.g. "printer_password_" + "Office" gives
     * "printer_password_Office".
     */
    private static final String PRINTER_PASSWORD = "printer_password_";
    private static final String PRINTER_HASH = "printer_hash";
    private static final String WIFI_WAS_CONNECTED = "wifi_was_connected";
    private static final String OLD_WIFI_AP = "old_wifi_ap";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static void putString(Context context, String key, String value) {
        // Removing the key instead of storing null makes contains() false again, so getString
        // returns the caller's default.
        if (value == null) prefs(context).edit().remove(key).apply();
        else prefs(context).edit().putString(key, value).apply();
    }

    public static String getPrinterSsid(Context context) {
        return prefs(context).getString(PRINTER_SSID, null);
    }

    public static void setPrinterSsid(Context context, String ssid) {
        putString(context, PRINTER_SSID, ssid);
    }

    public static String getPrinterPassword(Context context, String ssid) {
        // The null check keeps a null SSID from building the key "printer_password_null" through
        // string concatenation.
        return ssid == null ? null : prefs(context).getString(PRINTER_PASSWORD + ssid, null);
    }

    public static void setPrinterPassword(Context context, String ssid, String password) {
        // A null SSID is ignored, so there is no entry to write or clear.
        if (ssid != null) putString(context, PRINTER_PASSWORD + ssid, password);
    }

    public static String getPrinterHash(Context context) {
        // Unlike the other String getters, an unset hash reads as "" rather than null.
        return prefs(context).getString(PRINTER_HASH, "");
    }

    public static void setPrinterHash(Context context, String hash) {
        putString(context, PRINTER_HASH, hash);
    }

    /** Whether Wi-Fi was connected before the app joined a printer: null when nothing is stored. */
    public static Boolean isWifiWasConnected(Context context) {
        SharedPreferences prefs = prefs(context);
        // getBoolean alone would turn a missing key into false, so the contains() check is what
        // keeps "never stored" (null) apart from "was not connected" (false).
        return prefs.contains(WIFI_WAS_CONNECTED) ? prefs.getBoolean(WIFI_WAS_CONNECTED, false) : null;
    }

    public static void setWifiWasConnected(Context context, Boolean connected) {
        // Null clears the key, so isWifiWasConnected answers null again.
        if (connected == null) prefs(context).edit().remove(WIFI_WAS_CONNECTED).apply();
        else prefs(context).edit().putBoolean(WIFI_WAS_CONNECTED, connected).apply();
    }

    public static String getOldWifiAp(Context context) {
        return prefs(context).getString(OLD_WIFI_AP, null);
    }

    public static void setOldWifiAp(Context context, String ssid) {
        putString(context, OLD_WIFI_AP, ssid);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // With flags 0, getPackageInfo throws NameNotFoundException when no package of that
            // name is installed, so getting past this call means it is there.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAtx() {
        return App.isATX();
    }

    /** The licence check is never bypassed. */
    public static boolean isLicenseBypassed() {
        return false;
    }
}
