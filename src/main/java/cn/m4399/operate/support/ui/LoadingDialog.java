/*
 * Builds a CommonDialog on the loading layout with cancelable(false) and the message from
 * messageRes. showLoading creates it, shows it and returns it, so the caller keeps the handle
 * needed to dismiss it when the work ends.
 */
package cn.m4399.operate.support.ui;

import android.app.Activity;

import androidx.annotation.NonNull;

import cn.m4399.operate.R;

/**
 * A spinner with a message that the user can't cancel.
 */
public class LoadingDialog extends CommonDialog {

    public LoadingDialog(@NonNull Activity activity, int messageRes) {
        super(activity, new DialogConfig().layout(R.layout.m4399_ope_support_dialog_loading)
                .cancelable(false).message(messageRes));
    }

    public static LoadingDialog showLoading(Activity activity, int messageRes) {
        LoadingDialog dialog = new LoadingDialog(activity, messageRes);
        dialog.show();
        return dialog;
    }
}
