package nl.zalretor.log;

import i.a.a;

public class Logger {

    /**
     * Every level makes the same two calls in the same order; only the second call differs.
     */
    public static void d(String tag, String message, Object... args) {
        a.a(tag);
        a.a(message, args);
    }

    public static void i(String tag, String message, Object... args) {
        a.a(tag);
        a.c(message, args);
    }

    public static void w(String tag, String message, Object... args) {
        a.a(tag);
        a.e(message, args);
    }

    public static void e(String tag, String message, Object... args) {
        a.a(tag);
        a.b(message, args);
    }

    public static void v(String tag, String message, Object... args) {
        a.a(tag);
        a.d(message, args);
    }
}
