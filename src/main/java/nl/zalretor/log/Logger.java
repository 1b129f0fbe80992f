/*
 * Static facade over Timber at five levels. Each call first sets a tag for the next log call, then
 * logs the format string with its arguments.
 */
package nl.zalretor.log;

import timber.log.Timber;

public class Logger {

    public static void d(String tag, String message, Object... args) {
        // Timber.tag applies only to the next log call on the same thread, so the tag and log
        // calls must stay paired in this order.
        Timber.tag(tag);
        Timber.d(message, args);
    }

    public static void i(String tag, String message, Object... args) {
        Timber.tag(tag);
        Timber.i(message, args);
    }

    public static void w(String tag, String message, Object... args) {
        Timber.tag(tag);
        Timber.w(message, args);
    }

    public static void e(String tag, String message, Object... args) {
        Timber.tag(tag);
        Timber.e(message, args);
    }

    public static void v(String tag, String message, Object... args) {
        Timber.tag(tag);
        Timber.v(message, args);
    }
}
