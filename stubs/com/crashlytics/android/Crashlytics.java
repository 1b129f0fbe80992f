package com.crashlytics.android;

import android.content.Context;

import timber.log.Timber;

/**
 * Stand-in for Crashlytics, an outside crash-report service that can't be had here. start only
 * notes that crash reporting would begin; crashes still reach the app's own log through App's
 * uncaught-exception handler.
 */
public class Crashlytics {
    public static void start(Context context) {
        Timber.tag("Crashlytics").i("start for %s (no crash-report service here)", context.getPackageName());
    }
}
