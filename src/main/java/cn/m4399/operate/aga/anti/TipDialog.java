/*
 * Builds a confirm-layout dialog from a PopupFive's title, content and button text. The button's
 * listener only reports SUCCESS to the callback and does not dismiss the dialog itself. Because it
 * extends CommonDialog directly, it does not close on a real-name update the way AbsAntiDialog
 * subclasses do.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.PopupFive;
import cn.m4399.operate.R;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.support.ui.CommonDialog;

/**
 * The tip popup: title, content and one button, whose tap answers the callback (the one who
 * showed it closes it and goes on).
 */
class TipDialog extends CommonDialog {

    TipDialog(Activity activity, PopupFive tip, final Callback<Void> callback) {
        super(activity, new BaseDialog.DialogConfig()
                .layout(R.layout.m4399_ope_support_dialog_confirm)
                .width(R.dimen.m4399_ope_dialog_width_304)
                .cancelable(false)
                .title(tip.title)
                .message(tip.content)
                .positive(tip.buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(new Result<Void>(Result.SUCCESS));
                    }
                }));
    }
}
