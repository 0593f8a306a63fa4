/*
 * Thin wrappers over android.util.Log at the debug, info and error levels, so the ad code logs
 * through one place.
 */
package app.ads.util;

import android.util.Log;

/**
 * Log of the ad code.
 */
public class AdLog {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
