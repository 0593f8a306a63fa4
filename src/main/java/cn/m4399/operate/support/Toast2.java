/*
 * Shows short toasts through the Application context, so they need no activity. The int forms
 * first resolve a string resource. showText, showMessage and showError are aliases.
 */
package cn.m4399.operate.support;

import android.widget.Toast;

/**
 * Short toasts in the Application context.
 */
public class Toast2 {

    public static void show(CharSequence text) {
        Toast.makeText(AppContext.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /** @param resId the id of a string resource */
    public static void show(int resId) {
        show(ResourceUtils.getString(resId));
    }

    public static void showText(String text) {
        show(text);
    }

    public static void showMessage(String message) {
        show(message);
    }

    public static void showError(int resId) {
        show(resId);
    }
}
