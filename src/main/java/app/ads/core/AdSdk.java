/*
 * Keeps one application context for the whole process. init sets it and getContext reads it, so it
 * stays null until init runs.
 */
package app.ads.core;

import android.content.Context;

/**
 * Holds the application context that the ad channels are initialised with.
 */
public class AdSdk {
    private static Context context;

    public static void init(Context context) {
        // Storing the application context, not the caller's, keeps this static field from holding
        // on to an Activity.
        AdSdk.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
