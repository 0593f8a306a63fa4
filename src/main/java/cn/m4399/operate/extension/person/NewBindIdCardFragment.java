/*
 * Opens the ID-card page through BindIdCardFragment.launch with orientation -1, so the page keeps
 * the game's orientation, and passes the callback on.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;

import cn.m4399.operate.support.Callback;

/**
 * The user center's way into the real-name binding page: BindIdCardFragment in the game's
 * orientation.
 */
public class NewBindIdCardFragment {

    public static void show(Activity activity, String title, String url, Callback<Void> callback) {
        BindIdCardFragment.launch(activity, true, -1, title, url, callback);
    }
}
