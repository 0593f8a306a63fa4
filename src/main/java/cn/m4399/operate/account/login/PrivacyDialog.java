/*
 * Confirmation dialog with a privacy text built from a LoginUiConfig; subclasses decide what
 * confirming and tapping a protocol link do. The layout comes from the config and must contain
 * views with the ids ct_account_dialog_cancel, ct_account_dialog_confirm and
 * ct_account_dialog_privacy, or onCreate fails on a null view. Cancel only dismisses. Confirm
 * calls onConfirm and then dismisses.
 */
package cn.m4399.operate.account.login;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.LoginUiConfig;
import cn.m4399.operate.PrivacyProtocols;
import cn.m4399.operate.account.login.core.PrivacyTextBuilder;
import cn.m4399.operate.support.ResourceUtils;

public abstract class PrivacyDialog extends Dialog {
    private final LoginUiConfig page;
    private final int layoutRes;

    public PrivacyDialog(@NonNull Activity activity, LoginUiConfig page) {
        super(activity, ResourceUtils.styleId("ct_account_dialog_theme"));
        // The layout id is read once here, while page itself is read again in onCreate to build
        // the privacy text.
        this.layoutRes = page.getLayoutRes();
        this.page = page;
        // The owner activity set here is what the text builder receives when a protocol link is
        // tapped.
        setOwnerActivity(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);

        findViewById(ResourceUtils.id("ct_account_dialog_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(ResourceUtils.id("ct_account_dialog_confirm")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
                dismiss();
            }
        });

        final TextView privacyView = findViewById(ResourceUtils.id("ct_account_dialog_privacy"));
        // LinkMovementMethod makes the clickable spans respond to taps, and the transparent
        // highlight hides the colour flash on tap.
        privacyView.setMovementMethod(LinkMovementMethod.getInstance());
        privacyView.setHighlightColor(getContext().getResources().getColor(android.R.color.transparent));
        privacyView.setText(new PrivacyTextBuilder() {
            @Override
            public Activity getActivity(View view) {
                return PrivacyDialog.this.getOwnerActivity();
            }

            @Override
            protected void onProtocolClick(Activity activity, PrivacyProtocols.Protocol link) {
                PrivacyDialog.this.onPrivacyLinkClick(activity,link);
            }
        }.build(page));
    }

    public abstract void onPrivacyLinkClick(Activity activity, PrivacyProtocols.Protocol link);

    public abstract void onConfirm();
}
