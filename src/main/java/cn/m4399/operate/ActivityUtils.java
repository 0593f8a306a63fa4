/*
 * Window helpers for the library's pages. The orientation comes from the app config. Full screen
 * comes from either the config or a shared static flag. Cutout facts come from the root insets of
 * the provider's current Activity. The public entry points setupWindow, prepare, onPopupFinished
 * and bindWebView all end in the same flag logic, so changing it changes every page.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AppContext;

/**
 * The window of the library's pages: the game's orientation, full screen and the display cutout.
 */
public class ActivityUtils {
    /**
     * This flag is static, so one page's request applies to every later window until
     * setFullScreen(false) clears it.
     */
    private static boolean fullScreen;

    /** The game's orientation, one of the ActivityInfo.SCREEN_ORIENTATION_* values. */
    public static int getOrientation() {
        return AppContext.getInstance().getConfig().getOrientation();
    }

    public static void refreshOrientation(Activity activity) {
        if (activity != null) {
            // A null Activity is skipped, so this is safe to call before a page exists.
            activity.setRequestedOrientation(getOrientation());
        }
    }

    /** Set while a page asks for full screen; applyWindowStyle then hides the status bar. */
    public static void setFullScreen(boolean fullScreen) {
        ActivityUtils.fullScreen = fullScreen;
    }

    private static void applyWindowStyle(Window window) {
        if (window == null) {
            return;
        }
        // Either source is enough. Otherwise the flag is cleared, so a window that was full screen
        // before gets its status bar back.
        if (fullScreen || AppContext.getInstance().getConfig().isFullScreen()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** Full screen when the game or the page asks for it. */
    public static void applyWindowStyle(Activity activity) {
        if (activity != null) {
            applyWindowStyle(activity.getWindow());
        }
    }

    public static void setupWindow(Activity activity) {
        applyWindowStyle(activity);
    }

    public static void prepare(Activity activity) {
        applyWindowStyle(activity);
    }

    /** A popup over the game's Activity has closed: the game's window gets its style back. */
    public static void onPopupFinished(Activity activity) {
        applyWindowStyle(activity);
    }

    /** Gives a web dialog the window style of the library's pages. */
    public static void bindWebView(Dialog dialog) {
        applyWindowStyle(dialog.getWindow());
    }

    /** Lets a window reach into the display cutout on the short edges. */
    public static void applyCutout(WindowManager.LayoutParams params) {
        // The field exists only from Android P. Older versions keep the default cutout mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    private static DisplayCutout cutout() {
        Activity activity = AccountProvider.getInstance().getActivity();
        // Returns null before P, and when the provider has no Activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || activity == null) {
            return null;
        }
        // getRootWindowInsets is null until the decor view is attached, which the check below
        // covers.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets == null ? null : insets.getDisplayCutout();
    }

    /** True when the game's window has a display cutout. */
    public static boolean hasCutout() {
        return cutout() != null;
    }

    /** The side of the game's window that holds the cutout (a Gravity value), 0 without one. */
    public static int getCutoutPosition() {
        DisplayCutout cutout = cutout();
        if (cutout == null) {
            return 0;
        }
        // Sides are tested in the order left, right, bottom. A cutout with no positive inset on
        // those sides falls through to TOP, so insets of 0, 0 and 0 give Gravity.TOP.
        if (cutout.getSafeInsetLeft() > 0) {
            return Gravity.LEFT;
        }
        if (cutout.getSafeInsetRight() > 0) {
            return Gravity.RIGHT;
        }
        if (cutout.getSafeInsetBottom() > 0) {
            return Gravity.BOTTOM;
        }
        return Gravity.TOP;
    }

    /** The height of the cutout, taken as the status bar's height. */
    public static int getCutoutHeight(Context context) {
        // Looks up the platform dimen status_bar_height. An id of 0 means it was not found and
        // gives 0 pixels.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }
}
