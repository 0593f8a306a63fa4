/*
 * Shows a non-cancelable dialog built from a VerifyModel and answers the callback from whichever
 * button is tapped. The dialog shows the server's message, the captcha image loaded from its URL,
 * and an input prefilled with the caller's text. Each button dismisses the dialog before it
 * answers. Confirm answers code 0 with success. Cancel answers the CANCELLED code with success
 * false.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.network.NetworkImageView;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.support.ui.CommonDialog;

/**
 * Asks the user for the captcha a login answer demands: the server's message, the captcha image
 * and an input. Confirm answers the typed captcha; cancel answers a failure with the message of
 * m4399_ope_verify_cancelled.
 */
public class CaptchaVerifier {

    public void verify(Activity activity, final VerifyModel model, final String text,
                       final Callback<CaptchaResult> callback) {
        BaseDialog.DialogConfig config = new BaseDialog.DialogConfig();
        config.layout(ResourceUtils.layout("m4399_ope_account_captcha_dialog"));
        // With cancel turned off, the two buttons are the only paths in this code that answer the
        // callback.
        config.cancelable(false);
        config.title(ResourceUtils.stringId("m4399_ope_verify_title"));
        config.message(model.message);
        config.negative(ResourceUtils.stringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.onResult(new Result<CaptchaResult>(Result.CANCELLED.getCode(), false,
                        ResourceUtils.getString("m4399_ope_verify_cancelled")));
            }
        });
        // The dialog is created before the positive listener because that listener reads the
        // dialog's input when it is tapped.
        final CaptchaDialog dialog = new CaptchaDialog(activity, config, model, text);
        config.positive(ResourceUtils.stringId("m4399_action_confirm"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
                // The text is taken as it stands, with no trimming and no check for empty input,
                // so an empty box still answers success.
                callback.onResult(new Result<>(0, true, "", new CaptchaResult(dialog.input.getText().toString())));
            }
        });
        dialog.show();
    }

    private static class CaptchaDialog extends CommonDialog {
        private final VerifyModel model;
        private final String text;
        /**
         * Package-private so the confirm listener can read it. It is null until initView assigns
         * it.
         */
        EditText input;

        CaptchaDialog(Activity activity, DialogConfig config, VerifyModel model, String text) {
            super(activity, config);
            this.model = model;
            this.text = text;
        }

        @Override
        protected void initView() {
            input = findViewById(ResourceUtils.id("m4399_ope_id_et_captcha"));
            // The input starts with whatever text the caller passed, so the caller decides what is
            // already in the box.
            input.setText(text);
            NetworkImageView image = findViewById(ResourceUtils.id("m4399_ope_id_iv_captcha"));
            image.loadImage(model.captchaUrl);
        }
    }
}
