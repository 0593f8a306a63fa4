/*
 * Posts and cancels delayed tasks on the main looper through one shared Handler, so a caller on
 * any thread can reach the UI thread.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread.
 */
public class UiHandler {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void postDelayed(Runnable task, long delayMillis) {
        HANDLER.postDelayed(task, delayMillis);
    }

    /**
     * Removes only pending posts of this same Runnable instance.
     */
    public static void remove(Runnable task) {
        HANDLER.removeCallbacks(task);
    }
}
