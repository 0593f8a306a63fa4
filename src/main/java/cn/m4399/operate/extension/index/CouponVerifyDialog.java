/*
 * Shows a bind-phone prompt with a title, a body, an optional close icon and a confirm button that
 * opens a full-screen phone-binding dialog. When that child dialog is dismissed with result 1 or
 * 2, the callback receives Result.OK and the prompt closes itself. The prompt subscribes to the
 * account provider at the end of initView and unsubscribes in dismiss, closing on any login change
 * while it is visible.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.support.ui.BaseDialog.DialogConfig;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.extension.person.BindPhoneFullScreenDialog;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;

import java.util.Observable;
import java.util.Observer;

/**
 * 优惠券兑换时弹出的需绑定手机号提示弹窗
 */
public class CouponVerifyDialog extends BaseDialog implements Observer {
    private final String title;
    private final String content;
    private final boolean showClose;
    private final String confirmText;
    private final String phone;
    private final Callback<Void> callback;
    /**
     * Time of the last accepted confirm click in milliseconds; it starts at 0, so the first click
     * always passes the 2000 ms guard.
     */
    private long lastClickTime;

    public CouponVerifyDialog(@NonNull Activity activity, String title, String content, String confirmText,
                              String phone, boolean showClose, Callback<Void> callback) {
        super(activity, buildConfig());
        // Together with cancelable(true) in the config, the back key still cancels the prompt but
        // touches outside it do not.
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);
        this.title = title;
        this.content = content;
        this.confirmText = confirmText;
        this.phone = phone;
        this.showClose = showClose;
        this.callback = callback;
    }

    private static DialogConfig buildConfig() {
        DialogConfig config = new DialogConfig();
        config.layout(ResourceUtils.layout("m4399_ope_coupon_verify_dialog"));
        config.cancelable(true);
        config.width(ResourceUtils.dimen("m4399_ope_dialog_width_304"));
        return config;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Pairs with the subscribe at the end of initView, so the account provider stops notifying
        // a closed prompt.
        AccountProvider.instance().unsubscribe(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView() {
        View close = findViewById(ResourceUtils.id("m4399_ope_id_iv_close"));
        // INVISIBLE rather than GONE keeps the icon's space in the layout when the close option is
        // off.
        close.setVisibility(showClose ? View.VISIBLE : View.INVISIBLE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        AlignTextView atvTitle = findViewById(ResourceUtils.id("m4399_ope_id_atv_coupon_verify_title"));
        AlignTextView atvContent = findViewById(ResourceUtils.id("m4399_ope_id_atv_coupon_verify_content"));
        Button button = findViewById(ResourceUtils.id("m4399_ope_id_btn_coupon_verify_confirm"));

        atvTitle.setContent(title, ResourceUtils.color("m4399_ope_color_333333"), 4.5f, 16);
        atvContent.setContent(content, ResourceUtils.color("m4399_ope_color_666666"), 2f, 14);
        if (TextUtils.isEmpty(confirmText) || TextUtils.isEmpty(phone)) {
            // 数据不全不展示按钮
            button.setVisibility(View.GONE);
        } else {
            button.setText(confirmText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Example: a click at t=10000 opens the child dialog; a click at t=11500 is
                    // ignored because 1500 < 2000; a click at t=12100 opens another one.
                    if (System.currentTimeMillis() - lastClickTime < 2000) {
                        // 防止快速点击多次出现弹窗
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();

                    BindPhoneFullScreenDialog dialog = new BindPhoneFullScreenDialog(getOwnerActivity(), phone);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Any other result, including a plain close of the child dialog,
                            // leaves this prompt open and the callback unused.
                            if (dialog.result == 1 || dialog.result == 2) {
                                callback.onResult(Result.OK);
                                dismiss();
                            }
                        }
                    });
                    dialog.show();
                }
            });
        }

        AccountProvider.instance().subscribe(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // 登录状态发生变化
        if (data instanceof UserModel && isShowing()) {
            // Only a UserModel payload counts, and only while the prompt is shown; other
            // notifications are ignored.
            dismiss();
        }
    }
}
