/*
 * Opens the change-password page in the user center's half of the screen, never full screen.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;

/**
 * The user center's change-password page.
 */
public class ChangePasswordDialog extends AccountPageDialog {

    public ChangePasswordDialog(Activity activity, String title, String url, boolean showClose) {
        super(activity, false, title, url, showClose);
    }
}
