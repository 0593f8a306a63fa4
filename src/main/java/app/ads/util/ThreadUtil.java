/*
 * Runs a task on the main thread, with no delay when the caller is already there.
 */
package app.ads.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the UI thread.
 */
public class ThreadUtil {
    public static void runOnUiThread(Runnable task) {
        // On the main thread the task runs at once and synchronously. From any other thread it is
        // posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
