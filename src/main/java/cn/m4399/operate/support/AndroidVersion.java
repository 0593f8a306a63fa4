/*
 * Holds static facts about the device, read from Build once when the class loads, and the active
 * network's type name. It also keeps one shared video play state that some code sets and other
 * code reads back. Whatever setVideoState stored last is what videoState returns.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * The device: its Android version and model, its network type and the web video's play state.
 */
public class AndroidVersion {
    /**
     * sdkInt and sdkLevel hold the same value.
     */
    public static final int sdkInt = Build.VERSION.SDK_INT;
    public static final int sdkLevel = Build.VERSION.SDK_INT;
    public static final String release = Build.VERSION.RELEASE;
    public static final String model = Build.MODEL;

    private static final String PAUSED = "paused";
    private static final String PLAYING = "playing";
    private static String videoState;

    /** MIUI is the system of Xiaomi devices. */
    public static boolean isMiui() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The type name of the active network (WIFI, MOBILE ...), "" without one. */
    public static String networkType() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null ? "" : info.getTypeName();
    }

    /** The play state last recorded for the web video; null when none was recorded. */
    public static String videoState() {
        return videoState;
    }

    /** Recorded by the user center's VideoStateHelper. */
    public static void setVideoState(String state) {
        videoState = state;
    }

    public static boolean isPaused(String state) {
        // The constant is compared first, so a null state gives false rather than throwing.
        // isPlaying does the same.
        return PAUSED.equals(state);
    }

    public static boolean isPlaying(String state) {
        return PLAYING.equals(state);
    }
}
