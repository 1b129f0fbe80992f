/*
 * Keeps licensing state in the context's default SharedPreferences, one fixed key per value.
 * Setters write through apply(), so the new value is visible to getters in the same process at
 * once, while the disk write finishes in the background. Getters return false, 0 or null for any
 * key never written, so 0 doubles as "never happened" for the timestamps. reset() rewrites only
 * the first-run, activation, expiration, last-check and level values; user id, unique id and the
 * failed or successful check times are kept.
 */
package nl.elrerex.license;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class LicenseStore {

    /**
     * Returns a fixed string and reads no stored state.
     */
    @org.jetbrains.annotations.NotNull
    public final String getAppName(){
        return "Print Panther";
    }

    /**
     * Every accessor goes through this one preferences object, so any other code using the same
     * default preferences sees and can change these keys.
     */
    private SharedPreferences prefs;

    public LicenseStore(@org.jetbrains.annotations.NotNull
    android.content.Context context) {
        super();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public final void setActivated(boolean value) {
        // A write made with apply() can still be lost if the process dies before the background
        // disk write completes.
        prefs.edit().putBoolean("is_activated", value).apply();
    }

    public final boolean isActivated() {
        return prefs.getBoolean("is_activated", false);
    }

    public final void setFirstRun(boolean value) {
        prefs.edit().putBoolean("is_first_run", value).apply();
    }

    public final void setLicenseLevel(int value) {
        prefs.edit().putInt("license_level", value).apply();
    }

    public final void setUserId(@org.jetbrains.annotations.Nullable
    java.lang.String userId) {
        // On Android, putString with a null value removes the key, so a null here makes getUserId
        // return null again.
        prefs.edit().putString("user_id", userId).apply();
    }

    public final void setUniqueId(@org.jetbrains.annotations.Nullable
    java.lang.String uniqueId) {
        prefs.edit().putString("unique_id", uniqueId).apply();
    }

    public final void setExpiration(long value) {
        prefs.edit().putLong("expiration", value).apply();
    }

    public final void setLastCheckTime(long value) {
        // Stored under "last_e_check", the same key getLastCheckTime reads.
        prefs.edit().putLong("last_e_check", value).apply();
    }

    public final void reset() {
        // Each setter opens its own edit and calls apply, so these are five separate writes rather
        // than one atomic change.
        setFirstRun(true);
        setActivated(false);
        setExpiration(0L);
        setLastCheckTime(0L);
        setLicenseLevel(0);
    }

    public final void setFirstFailedPopupShown(long value) {
        prefs.edit().putLong("first_failed_popup_shown", value).apply();
    }

    public final long getFirstFailedPopupShown() {
        return prefs.getLong("first_failed_popup_shown", 0L);
    }

    public final void setFirstFailedLicenseCheck(long value) {
        prefs.edit().putLong("first_failed_license_check", value).apply();
    }

    public final long getFirstFailedLicenseCheck() {
        return prefs.getLong("first_failed_license_check", 0L);
    }

    public final void setLastSuccessLicenseCheck(long value) {
        prefs.edit().putLong("last_success_license_check", value).apply();
    }

    public final long getLastSuccessLicenseCheck() {
        return prefs.getLong("last_success_license_check", 0L);
    }

    public final long getLastCheckTime() {
        return prefs.getLong("last_e_check", 0L);
    }

    public final int getProducerId() {
        return prefs.getInt("producer_id", 0);
    }

    public final long getExpiration() {
        return prefs.getLong("expiration", 0L);
    }

    @org.jetbrains.annotations.Nullable()
    public final java.lang.String getUserId() {
        return prefs.getString("user_id", null);
    }

    @org.jetbrains.annotations.Nullable()
    public final java.lang.String getUniqueId() {
        return prefs.getString("unique_id", null);
    }
}
