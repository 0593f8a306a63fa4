/*
 * Opens a CommonDialog on the confirm layout. The message overloads write the message into the
 * config and pass it to the main constructor, whose withLayout fills in the layout only when the
 * config's layout is 0.
 */
package cn.m4399.operate.support.ui;

import android.app.Activity;

import androidx.annotation.NonNull;

import cn.m4399.operate.R;

/**
 * A CommonDialog with a message, on the plain confirm layout unless the config names another.
 */
public class ConfirmDialog extends CommonDialog {

    public ConfirmDialog(@NonNull Activity activity, DialogConfig config) {
        super(activity, withLayout(config));
    }

    public ConfirmDialog(@NonNull Activity activity, DialogConfig config, int messageRes) {
        this(activity, config.message(messageRes));
    }

    public ConfirmDialog(@NonNull Activity activity, DialogConfig config, String message) {
        this(activity, config.message(message));
    }

    /**
     * The same config object is changed and returned, so the caller's config keeps the confirm
     * layout afterwards. The method is static because it runs as an argument to super.
     */
    private static DialogConfig withLayout(DialogConfig config) {
        if (config.layout == 0) {
            config.layout(R.layout.m4399_ope_support_dialog_confirm);
        }
        return config;
    }
}
