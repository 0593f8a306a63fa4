/*
 * Opens the cancel-account page in the user center's half of the screen, never full screen.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;

/**
 * The user center's cancel-account page.
 */
public class CancelAccountHtmlDialog extends AccountPageDialog {

    public CancelAccountHtmlDialog(Activity activity, String title, String url, boolean showClose) {
        super(activity, false, title, url, showClose);
    }
}
