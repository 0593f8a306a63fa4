/*
 * Applies the orientation named by the launcher's link when the page shows. While the link names
 * one, it keeps that orientation by ignoring orientation changes. With no named orientation, both
 * hooks behave as in TranslucentFragment.
 */
package cn.m4399.operate.extension.ics;

import android.content.pm.ActivityInfo;

import cn.m4399.operate.component.CustomerServiceLauncher;

/**
 * The 5.4 customer-service web page, opened by CustomerServiceLauncher for links carrying the
 * sdk_54kf marker (API 23 and later). It keeps the orientation its link gave the launcher
 * ("landscape" or "portrait"); without one it is left as TranslucentFragment leaves it.
 */
public class CustomerServiceFragment54 extends CustomerServiceFragment {

    /** The link's orientation as an ActivityInfo value; SCREEN_ORIENTATION_UNSPECIFIED when it names neither. */
    private static int linkOrientation() {
        // The launcher's field is read on every call, not cached, so a later link's value applies
        // at the next show or orientation change.
        if ("landscape".equals(CustomerServiceLauncher.orientation)) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        return "portrait".equals(CustomerServiceLauncher.orientation) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    @Override
    protected void onFragmentShow() {
        super.onFragmentShow();
        int orientation = linkOrientation();
        // Unspecified means the link named neither orientation, and the one TranslucentFragment
        // set is left untouched.
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setOrientation(orientation);
        }
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // The game's orientation, set again by TranslucentFragment, would undo the link's.
        if (linkOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            super.onOrientationChanged(orientation);
        }
    }
}
