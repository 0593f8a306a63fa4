/*
 * Overlays a theme style on an Activity's theme.
 */
package cn.m4399.operate;

import android.app.Activity;

/**
 * Applies a login page style to a carrier's page.
 */
class ActivityStyler {
    static void apply(Activity activity, int style) {
        // 0 means no style and leaves the theme as it is. Because the force flag is true, the
        // overlay replaces attributes the theme already sets.
        if (style != 0) {
            activity.getTheme().applyStyle(style, true);
        }
    }
}
