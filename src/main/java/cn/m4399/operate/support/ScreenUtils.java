/*
 * Pixel measurements of the display and of a window's top inset, read from the system at call
 * time.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.WindowManager;

/**
 * Sizes of the screen.
 */
public class ScreenUtils {

    /** The whole screen's width and height in pixels. */
    public static Pair<Integer, Integer> getScreenSize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics includes the areas taken by the system bars, so the size is the full
        // physical screen, not only the part the app may draw in.
        manager.getDefaultDisplay().getRealMetrics(metrics);
        return new Pair<>(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The height that the status bar takes at the top of the activity's window; 0 for a full-screen
     * window.
     */
    public static int getTopOffset(boolean fullScreen, Activity activity) {
        if (fullScreen) {
            return 0;
        }
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // For a window that sits below the status bar, the top of its visible display frame equals
        // the status bar's height.
        return frame.top;
    }
}
