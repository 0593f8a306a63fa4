/*
 * Sizes and places the user-center and side windows from the current screen metrics, and closes
 * them through tagged local broadcasts. A caller prepares a window with initWindow or setupWindow
 * and adjustLayout. It then registers a receiver under its tag so that a close for that tag
 * dismisses it, and unregisters the receiver when the window goes. Two static flags, shared by all
 * windows, record whether the user center is showing and whether a pay side window has opened.
 * Display listeners let windows refit after a rotation.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.m4399.operate.R;

/**
 * The window helpers of the user center and its side (vice) windows. The user center takes one
 * half of the screen (the right half in landscape, the top half in portrait) and a side window
 * the other; dimension gives those sizes. Windows register a close receiver under a tag
 * ("userCenter", "vice"): closeNewWindow closes the side windows, hideWindow every window.
 */
public class DialogHelper {
    /**
     * Each tag gets its own action, this prefix plus the tag, so a close for "vice" reaches only
     * receivers registered with "vice".
     */
    private static final String ACTION_CLOSE = "cn.m4399.operate.extension.index.CLOSE.";
    private static boolean userCenterShowing;
    private static boolean opened;

    /**
     * A size of the user-center layout in pixels: "width", "left", "right" and "viceWidth" are
     * the width of a window (the whole width in portrait, half in landscape), "height" the user
     * center's height (half in portrait, whole in landscape) and "heightPadding" the top of a
     * side window (half the height in portrait, 0 in landscape). Other names give 0.
     */
    public static int dimension(Window window, String name) {
        DisplayMetrics metrics = window.getContext().getResources().getDisplayMetrics();
        // Orientation comes from the metrics, and a square screen counts as landscape. Example:
        // 1080 by 2160 is portrait, giving width 1080, height 1080 and heightPadding 1080. 2160 by
        // 1080 gives width 1080, height 1080 and heightPadding 0.
        boolean portrait = metrics.heightPixels > metrics.widthPixels;
        switch (name) {
            case "width":
            case "left":
            case "right":
            case "viceWidth":
                return portrait ? metrics.widthPixels : metrics.widthPixels / 2;
            case "height":
                return portrait ? metrics.heightPixels / 2 : metrics.heightPixels;
            case "heightPadding":
                return portrait ? metrics.heightPixels / 2 : 0;
            default:
                return 0;
        }
    }

    /** A see-through window without dim, over the whole screen. */
    public static void initWindow(Window window) {
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Without the dim flag the screen behind the transparent window is not darkened.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        fitWindow(window);
    }

    /** Fits the window to the screen again (after a rotation). */
    public static void fitWindow(Window window) {
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /** A side window that is not full screen sits on the left (landscape) or bottom (portrait). */
    public static void setupWindow(Window window) {
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // heightPadding above zero is the portrait case, so portrait side windows sit at the
        // bottom and landscape ones at the start edge.
        window.setGravity(dimension(window, "heightPadding") > 0 ? Gravity.BOTTOM : Gravity.START);
    }

    /** Sizes a side window: the whole screen, or its half; the status bar only when asked. */
    public static void adjustLayout(Dialog dialog, boolean isFullScreen, boolean showStatusBar) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        if (isFullScreen) {
            fitWindow(window);
        } else {
            // Example: in landscape 2160 by 1080 the side window is 1080 wide and full height. In
            // portrait 1080 by 2160 it is 1080 wide and 1080 high, placed at the bottom by
            // setupWindow.
            boolean portrait = dimension(window, "heightPadding") > 0;
            window.setLayout(dimension(window, "viceWidth"),
                    portrait ? dimension(window, "height") : WindowManager.LayoutParams.MATCH_PARENT);
        }
        // FLAG_FULLSCREEN hides the status bar, so it is cleared when the bar is wanted and added
        // otherwise.
        if (showStatusBar) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void setToolbarVisibility(Dialog dialog, int visibility) {
        setVisibility(dialog, R.id.m4399_ope_id_toolbar, visibility);
    }

    public static void setPlaceholderVisibility(Dialog dialog, int visibility) {
        setVisibility(dialog, R.id.m4399_ope_id_placeholder, visibility);
    }

    /** The side window's progress spinner shows until the page is loaded. */
    public static void updateProgress(Dialog dialog, int progress) {
        // Any progress below 100, negative values included, keeps the spinner visible; 100 or more
        // hides it.
        setVisibility(dialog, R.id.m4399_ope_id_iv_cpb, progress < 100 ? View.VISIBLE : View.GONE);
    }

    private static void setVisibility(Dialog dialog, int id, int visibility) {
        // A null dialog, or a layout without that id, is skipped instead of failing.
        View view = dialog == null ? null : dialog.findViewById(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /** The receiver that dismisses dialog when the close of tag is sent. */
    public static BroadcastReceiver registerReceiver(Activity activity, final Dialog dialog, String tag) {
        // The receiver holds the dialog it was made for. It must go to unregisterReceiver when
        // that dialog goes, or later closes for the tag still reach it.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dialog.dismiss();
            }
        };
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter(ACTION_CLOSE + tag));
        return receiver;
    }

    public static void unregisterReceiver(Activity activity, BroadcastReceiver receiver) {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        }
    }

    public static BroadcastReceiver registerScreenReceiver(Activity activity, Dialog dialog, String tag) {
        // A screen receiver is an ordinary close receiver under the given tag, so a close for that
        // tag dismisses its dialog like any other.
        return registerReceiver(activity, dialog, tag);
    }

    public static void unregisterScreenReceiver(Activity activity, BroadcastReceiver receiver) {
        unregisterReceiver(activity, receiver);
    }

    private static void close(Activity activity, String tag) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ACTION_CLOSE + tag));
    }

    /** Closes the side windows. */
    public static void closeNewWindow(Activity activity) {
        close(activity, "vice");
    }

    /** Closes the side windows and the user center. */
    public static void hideWindow(Activity activity) {
        // Side windows are closed first, then the user center; each broadcast reaches only the
        // receivers of its own tag.
        closeNewWindow(activity);
        close(activity, "userCenter");
    }

    /** A touch outside the windows hides them. */
    public static void handleOutsideTouch(Activity activity) {
        hideWindow(activity);
    }

    /** Closes what the user center opened: side windows and the account pages. */
    public static void dismissAttachedDialogs(Activity activity) {
        closeNewWindow(activity);
        // The account pages listen to UserCenterHelper's app-wide broadcast, not these tagged
        // local ones, so they need this second call.
        UserCenterHelper.close(activity);
    }

    /** Nothing reads the bound dialog, so none is kept. */
    public static void bindDialog(Dialog dialog) {
    }

    /** True from the user center's show() to its dismiss(): the float button opens no second one. */
    public static void setUserCenterShowing(boolean showing) {
        userCenterShowing = showing;
    }

    public static boolean isUserCenterShowing() {
        return userCenterShowing;
    }

    /** Set once a pay side window has opened: a user center shown after it skips its first-open event. */
    public static void setOpened(boolean isOpened) {
        opened = isOpened;
    }

    public static boolean isOpened() {
        return opened;
    }

    public static void registerDisplayListener(Activity activity, DisplayChangeListener listener) {
        DisplayManager manager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        // A null handler delivers the callbacks on the calling thread's looper.
        manager.registerDisplayListener(listener, null);
    }

    public static void unregisterDisplayListener(Activity activity, DisplayChangeListener listener) {
        // A null activity or listener makes this do nothing, so it can be called for a window that
        // never registered.
        if (activity != null && listener != null) {
            DisplayManager manager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
            manager.unregisterDisplayListener(listener);
        }
    }

    /** A display listener whose callbacks do nothing; windows override onDisplayChanged. */
    public static class DisplayChangeListener implements DisplayManager.DisplayListener {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
        }
    }
}
