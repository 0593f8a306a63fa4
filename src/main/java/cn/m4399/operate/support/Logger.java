/*
 * Writes every message to the Android log under one tag and chooses the level by method. Many
 * methods are aliases for the same level. isEnabled reads the debug switch from AppContext's
 * config, but no write method consults it, so messages are always written.
 */
package cn.m4399.operate.support;

import android.util.Log;

import cn.m4399.operate.GameConfig;

/**
 * The library's log: messages are format strings with their arguments, written to the Android log.
 */
public class Logger {
    private static final String TAG = "operate";

    private static String format(String format, Object... args) {
        // Without arguments the text is passed unchanged, so a literal '%' in a plain message is
        // not read as a format specifier. String.valueOf turns a null format into "null". For
        // example, log("100%") logs 100%, while log("%d%%", 5) logs 5%.
        return args.length == 0 ? String.valueOf(format) : String.format(format, args);
    }

    /** True when the game turned the debug switch on in Setup.init. */
    public static boolean isEnabled() {
        GameConfig config = AppContext.getOptions();
        return config != null && config.isDebugEnabled();
    }

    public static void verbose(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    public static void trace(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void debugFormat(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void log(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void i(Object message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void note(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
