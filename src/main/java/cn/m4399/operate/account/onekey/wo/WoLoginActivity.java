/*
 * Shows the one-key login page. The masked phone number and access code come from the launching
 * intent, while the UI config and result callback are read from the current WoLoginSdk provider.
 * The user can confirm login after accepting the privacy terms, pick another login way, or go
 * back. Each path ends in deliverLoginResult, which restores the button, hands a Result to the
 * callback and decides whether the page closes. A 500 ms guard drops repeated login taps.
 */
package cn.m4399.operate.account.onekey.wo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.LoginUiConfig;
import cn.m4399.operate.PrivacyProtocols;
import cn.m4399.operate.ViewHelper;
import cn.m4399.operate.account.login.CarrierType;
import cn.m4399.operate.account.login.core.LoginManager;
import cn.m4399.operate.account.login.PrivacyDialog;
import cn.m4399.operate.account.login.core.PrivacyTextBuilder;
import cn.m4399.operate.component.CustomSchemeHtmlFragment;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ui.BaseDialog;

public class WoLoginActivity extends FragmentActivity {
    private LoginUiConfig uiConfig;
    /**
     * The provider's pending LoginCallback; when it is null, results only show a toast.
     */
    private Callback<String> loginListener;
    private String accessCode;
    private String desensitisedPhone;
    /**
     * Time of the last accepted login tap in ms; it starts at 0, so the first tap passes the
     * guard.
     */
    private long lastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because the layout id comes from the UI config read
        // here.
        initData();

        setContentView(uiConfig.getLayoutId());
        initViews();
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            desensitisedPhone = intent.getStringExtra("WoLoginActivity.KEY_DESENSITISED_PHONE_NO");
            accessCode = intent.getStringExtra("WoLoginActivity.KEY_DESENSITISED_ACCESS_CODE");
        }

        // An absent or empty phone extra falls back to a default label string.
        if (TextUtils.isEmpty(desensitisedPhone)) {
            desensitisedPhone = getString(ResourceUtils.string("ct_account_label_desensitise_phone_no_default"));
        }

        // The cast requires the current provider to be a WoLoginSdk, which is the class that
        // launches this activity.
        WoLoginSdk sdk = (WoLoginSdk) LoginManager.getInstance().getProvider();
        uiConfig = sdk.getUiConfig();
        loginListener = sdk.getLoginCallback();
    }

    private void initViews() {
        // The back control goes through onBackPressed, which reports code 80200.
        bindClickListener(ResourceUtils.id("ct_account_nav_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Choosing another login way reports failure code 80201, and deliverLoginResult always
        // closes the page for that code.
        bindClickListener(ResourceUtils.id("ct_account_other_login_way"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deliverLoginResult(new Result<Void>(
                        80201, false, ResourceUtils.string("unicom_message_80201")));
            }
        });

        ImageView logoView = findViewById(ResourceUtils.id("ct_account_app_logo"));
        // A logo from the config wins. Otherwise a drawable set by the layout is kept, and the
        // carrier's default logo is used only when there is none.
        if (uiConfig.getLogo() != 0) {
            logoView.setImageResource(uiConfig.getLogo());
        } else if (logoView.getDrawable() == null) {
            logoView.setImageResource(CarrierType.getCurrent().getDefaultLogoRes());
        }

        TextView phoneView = findViewById(ResourceUtils.id("ct_account_insensitive_phone"));
        phoneView.setText(desensitisedPhone);

        TextView brandView = findViewById(ResourceUtils.id("ct_account_brand_view"));
        brandView.setText(ResourceUtils.string("unicom_label_service_provider"));
        brandView.setCompoundDrawablesWithIntrinsicBounds(
                getResources().getDrawable(ResourceUtils.drawable("unicom_account_brand_logo")),
                null, null, null);


        bindClickListener(ResourceUtils.id("ct_account_login_btn"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CheckBox checkBox = findViewById(ResourceUtils.id("ct_auth_privacy_checkbox"));
                // With the privacy box ticked, login goes ahead at once. Otherwise the privacy
                // dialog asks first, and confirming it both logs in and ticks the box, so later
                // taps skip the dialog.
                if (checkBox.isChecked()) {
                    onLoginClicked();
                    return;
                }

                new PrivacyDialog(WoLoginActivity.this, uiConfig) {
                    @Override
                    public void onPrivacyLinkClick(Activity activity, PrivacyProtocols.Protocol protocol) {
                        showProtocolDialog(protocol);
                    }

                    @Override
                    public void onConfirm() {
                        onLoginClicked();
                        checkBox.setChecked(true);
                    }
                }.show();
            }
        });

        initPrivacyText();

        ViewHelper.addViews(findViewById(ResourceUtils.id("ct_account_extend_view_container")),
                uiConfig.getExtendViews());

        ((CheckBox) findViewById(ResourceUtils.id("ct_auth_privacy_checkbox")))
                .setChecked(uiConfig.isPrivacyChecked());

        LoginManager.getInstance().getActivityStack().push(this);
    }

    private void onLoginClicked() {
        long now = System.currentTimeMillis();
        // Taps within 500 ms of the last accepted one are dropped. For example, with a tap
        // accepted at 1000, a tap at 1300 (gap 300) is ignored, while one at 1600 (gap 600) goes
        // through and becomes the new mark.
        if (now - lastClickTime > 500) {
            lastClickTime = now;
            showLoading();
            deliverLoginResult(Result.SUCCESS);
        }
    }


    private void initPrivacyText() {
        final TextView privacyView = findViewById(ResourceUtils.id("ct_auth_privacy_text"));
        privacyView.setText(new PrivacyTextBuilder() {
            @Override
            public Activity getActivity(View view) {
                return WoLoginActivity.this;
            }

            @Override
            protected void onProtocolClick(Activity activity, PrivacyProtocols.Protocol protocol) {
                showProtocolDialog(protocol);
            }
        }.build(uiConfig));
        // LinkMovementMethod makes the protocol spans clickable, and the transparent highlight
        // hides the tap colour on them.
        privacyView.setMovementMethod(LinkMovementMethod.getInstance());
        privacyView.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    /**
     * Makes the view clickable and focusable, so layout views that are not buttons still receive
     * taps.
     */
    private void bindClickListener(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(listener);
    }

    /**
     * Opens the protocol's URL in an HTML fragment titled with the protocol title.
     */
    private void showProtocolDialog(PrivacyProtocols.Protocol protocol) {
        String title = protocol.getTitle();
        BaseDialog.DialogConfig config = new BaseDialog.DialogConfig();
        config.setUrl(protocol.getUrl());
        new CustomSchemeHtmlFragment(WoLoginActivity.this, title, config).show();
    }

    private void showLoading() {
        findViewById(ResourceUtils.id("ct_account_login_btn")).setEnabled(false);
        findViewById(ResourceUtils.id("ct_account_login_text")).setVisibility(View.GONE);
        ImageView loading = findViewById(ResourceUtils.id("ct_account_login_loading"));
        loading.setVisibility(View.VISIBLE);
        loading.startAnimation(AnimationUtils.loadAnimation(this, ResourceUtils.anim("ct_account_rotate_anim_iv")));
    }

    /**
     * Restores the login button and hides the spinner before dispatching, so a page that stays
     * open can be tapped again.
     */
    private void deliverLoginResult(Result<Void> result) {
        findViewById(ResourceUtils.id("ct_account_login_btn")).setEnabled(true);
        findViewById(ResourceUtils.id("ct_account_login_text")).setVisibility(View.VISIBLE);
        ImageView loading = findViewById(ResourceUtils.id("ct_account_login_loading"));
        loading.clearAnimation();
        loading.setVisibility(View.GONE);

        long code = result.getCode();
        if (loginListener == null) {
            Toast.makeText(this,
                    ResourceUtils.string("m4399_login_error_no_login_listener"),
                    Toast.LENGTH_SHORT
            ).show();
        } else if (code == 0) {
            // Only a zero code forwards the access code from the intent as the result data. Any
            // other code sends an empty string with the failure message.
            loginListener.onResult(new Result<String>(result.getCode(), true, "success", accessCode));
        } else {
            loginListener.onResult(new Result<String>(result.getCode(), false, result.getMessage(), ""));
        }
        // Because && binds before ||, the page closes on code 0, 80201 or 80200, or on any other
        // code when finishOnError is set and the other-login-way view is not visible. For example,
        // with code 5 and finishOnError true, the page closes if that view is GONE and stays open
        // if it is VISIBLE.
        if (code == 0 || code == 80201 || code == 80200 || uiConfig.isFinishOnError() && !isOtherLoginWayVisible()) {
            finish();
        }
    }


    private boolean isOtherLoginWayVisible() {
        View view = findViewById(ResourceUtils.id("ct_account_other_login_way"));
        // A missing view counts as not visible.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    @Override
    public void finish() {
        super.finish();

        // The close animations from the config apply to this activity's exit.
        overridePendingTransition(uiConfig.getCloseEnterAnim(), uiConfig.getCloseExitAnim());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Reports the back action as code 80200 after the default handling, and deliverLoginResult
        // always closes the page for that code.
        deliverLoginResult(new Result<Void>(80200, false, ResourceUtils.string("unicom_message_80200")));
    }
}
