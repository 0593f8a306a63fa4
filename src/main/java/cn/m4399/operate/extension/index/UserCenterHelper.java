/*
 * Closes all account pages with one app-scoped broadcast, answered by each page's receiver
 * registered with closeFilter. It also places a page's content either over the whole root or in
 * the user center's half of the screen.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * The user center's account pages (BaseUserCenterDialog) and the pages that close with them
 * (ReceiverFragment): one close broadcast within the app, and the layout of a page's content.
 */
public class UserCenterHelper {
    static final String ACTION_CLOSE = "cn.m4399.operate.extension.index.ACTION_CLOSE_USER_CENTER";

    public static IntentFilter closeFilter() {
        return new IntentFilter(ACTION_CLOSE);
    }

    /** Closes every open account page. */
    public static void close(Activity activity) {
        // setPackage limits delivery to this app's receivers. Unlike DialogHelper's closes, this
        // broadcast goes through the system, not the local manager.
        activity.sendBroadcast(new Intent(ACTION_CLOSE).setPackage(activity.getPackageName()));
    }

    /**
     * The page's content (the root's first child) fills the root when full screen; otherwise it
     * takes the user center's half of the screen, and the rest of the root stays free.
     */
    public static void setupLayout(Activity activity, RelativeLayout root, boolean fullScreen) {
        // The root must already hold the content as its first child; an empty root gives null
        // here.
        View content = root.getChildAt(0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (!fullScreen) {
            params.width = DialogHelper.dimension(activity.getWindow(), "width");
            params.height = DialogHelper.dimension(activity.getWindow(), "height");
            // Pinned to the top right: the right half in landscape and the top half in portrait,
            // the half DialogHelper leaves opposite the side windows.
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        content.setLayoutParams(params);
    }
}
