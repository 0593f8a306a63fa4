/*
 * Shows a modal anti-addiction notice built from a PopupItem. onCreate finds the layout's views,
 * fills them from the item, wires the click handlers and dims the window by the item's
 * transparency. Close and account clicks go to listeners that the caller must set through the
 * chained setters before the dialog is created, because onCreate reads those fields only once.
 * Review, foreign and link clicks open a web page in OperateActivity. Taps on labelled links
 * inside the aligned texts come back through onResult and are handed to UrlActionDispatcher, and
 * entry and touches are reported to the account provider's tracker.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.PopupItem;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.CustomerServiceLauncher;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.UrlActionDispatcher;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.support.ui.ActivityLauncher;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.LinkConfig;

class AntiAddictionDialog extends AbsAntiDialog implements View.OnClickListener, Callback<String> {
    /**
     * Server-provided popup content; bindViews and onClick dereference its nested button, link and
     * law objects directly, so all of them must be present.
     */
    private final PopupItem authInfo;
    /**
     * Stays null until setCloseListener is called, and passing null to setOnClickListener leaves
     * the close icon with no click action.
     */
    private View.OnClickListener closeListener;
    private View.OnClickListener accountListener;

    AntiAddictionDialog(Activity ctx, PopupItem authInfo) {
        super(ctx, createConfig());
        setOwnerActivity(ctx);

        this.authInfo = authInfo;
    }

    /**
     * The width comes from a portrait or landscape dimension resource, chosen by the app-wide
     * orientation flag. The method is static because it runs inside the super constructor call,
     * before any instance field exists.
     */
    private static BaseDialog.DialogConfig createConfig() {
        BaseDialog.DialogConfig config = new BaseDialog.DialogConfig();
        config.layout(ResourceUtils.layout("m4399_ope_auth_manual_check_dialog"));
        config.width(ResourceUtils.dimen(AppContext.getInstance().getConfig().isPortrait()
                ? "m4399_ope_aga_guest_auth_w_port" : "m4399_ope_aga_guest_auth_w_land"));

        return config;
    }

    /**
     * Plain clicks reach onClick only from the link, review and foreign views. All six aligned
     * texts also forward taps on their embedded labels to onResult.
     */
    private void bindListeners(
            ImageView closeView, LinearLayout accountLayout, AlignTextView titleText,
            AlignTextView warnTipText, AlignTextView tipText, TextView reviewText,
            AlignTextView linkText, AlignTextView foreignText, AlignTextView destroyText) {
        closeView.setOnClickListener(closeListener);
        accountLayout.setOnClickListener(accountListener);
        linkText.setOnClickListener(this);
        reviewText.setOnClickListener(this);
        foreignText.setOnClickListener(this);

        titleText.setOnALabelClick(this);
        warnTipText.setOnALabelClick(this);
        tipText.setOnALabelClick(this);
        linkText.setOnALabelClick(this);
        foreignText.setOnALabelClick(this);
        destroyText.setOnALabelClick(this);
    }

    /**
     * Returns this so both setters can be chained; it must run before onCreate or the listener is
     * never attached.
     */
    AntiAddictionDialog setCloseListener(View.OnClickListener listener) {
        closeListener = listener;
        return this;
    }

    AntiAddictionDialog setAccountListener(View.OnClickListener listener) {
        accountListener = listener;
        return this;
    }

    /**
     * Null or empty text hides the view with GONE so it takes no space; otherwise the view is made
     * visible and gets the text.
     */
    private void setTextOrHide(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    /**
     * Matches only URLs whose host equals the fixed portal host, ignoring case, and whose path
     * starts with /feedback/. A null URL, or one with no path, returns false.
     */
    private static boolean isFeedbackUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        return "my.portal.example".equalsIgnoreCase(uri.getHost())
                && path != null && path.startsWith("/feedback/");
    }

    /**
     * The changed params are written back with setAttributes, since editing the returned object
     * alone does not update the window; 0 leaves the background undimmed and 1 makes it fully
     * dark.
     */
    private void setDimAmount(float dimAmount) {
        Window dialogWindow = getWindow();

        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.dimAmount = dimAmount;
        dialogWindow.setAttributes(layoutParams);
    }

    /**
     * Container visibility is derived from the children after they are bound, so the order
     * matters. The warning row shows if either its icon or its text is visible, the link row if
     * either link text is, and the separator only if both are. For example, an item with link text
     * but empty auth-link text shows the link row without a separator.
     */
    private void bindViews(
            ImageView closeView, LinearLayout accountLayout, TextView accountText,
            AlignTextView titleText, AlignTextView warnTipText, AlignTextView tipText,
            TextView reviewText, AlignTextView foreignText, AlignTextView linkText,
            AlignTextView destroyText) {
        // Close button.
        closeView.setVisibility(TextUtils.isEmpty(authInfo.closeButton.url) ? View.GONE : View.VISIBLE);

        // Account.
        PopupItem.SwitchAccountButton switchButton = authInfo.switchAccountButton;
        // INVISIBLE rather than GONE keeps the account area's space, so the layout does not shift
        // when the switch button is hidden.
        accountLayout.setVisibility(switchButton.visible ? View.VISIBLE : View.INVISIBLE);
        accountText.setText(switchButton.text);

        // Title.
        titleText.bind(authInfo.title,
                ResourceUtils.color("m4399_ope_color_333333"), 3, 15);

        // Warning tip.
        ImageView warnTipView = findViewById(ResourceUtils.id("m4399_ope_id_iv_warn_tip"));
        warnTipText.bind(authInfo.errorTips,
                ResourceUtils.color("m4399_ope_color_ff5b45"), 2, 12);
        // The icon appears only when errorTipsIcon is exactly 1; any other value hides it.
        warnTipView.setVisibility(authInfo.errorTipsIcon == 1 ? View.VISIBLE : View.GONE);
        findViewById(ResourceUtils.id("m4399_ope_id_ll_warn_tip")).setVisibility(
                (warnTipView.getVisibility() == View.VISIBLE
                        || warnTipText.getVisibility() == View.VISIBLE)
                        ? View.VISIBLE : View.GONE);

        // Tip.
        tipText.bind(authInfo.tips,
                ResourceUtils.color("m4399_ope_color_bbbbbb"), 2, 13);

        // Foreign button.
        foreignText.bind(authInfo.authLink.text,
                ResourceUtils.color("m4399_ope_color_primary"), 2, 13);
        // Link button.
        linkText.bind(authInfo.link.text,
                ResourceUtils.color("m4399_ope_color_primary"), 2, 13);
        // Separator.
        findViewById(ResourceUtils.id("m4399_ope_id_view_line")).setVisibility(
                foreignText.getVisibility() == View.VISIBLE
                        && linkText.getVisibility() == View.VISIBLE
                        ? View.VISIBLE : View.GONE);
        // Link layout.
        findViewById(ResourceUtils.id("m4399_ope_id_ll_link")).setVisibility(
                foreignText.getVisibility() == View.VISIBLE
                        || linkText.getVisibility() == View.VISIBLE
                        ? View.VISIBLE : View.GONE);

        // Review button.
        setTextOrHide(reviewText, authInfo.buttons.name);

        // Destroy tip.
        destroyText.bind(authInfo.lawContent.content,
                ResourceUtils.color("m4399_ope_color_bbbbbb"), 2, 11);
    }

    @Override
    public void onResult(Result<String> result) {
        UrlActionDispatcher.handleJump(getOwnerActivity(), this, result.data());
    }

    @Override
    public void onClick(View v) {
        // The review and foreign branches fill their URL templates with String.format using uid,
        // access token and game key, in that order. A template with fewer placeholders ignores the
        // extra values, and one with more throws MissingFormatArgumentException.
        if (v.getId() == ResourceUtils.id("m4399_ope_id_tv_review")) {
            // Review button clicked.
            AccountProvider provider = AccountProvider.getInstance();
            UserModel user = provider.getUser();
            ActivityLauncher.LaunchBuilder builder = CustomerServiceLauncher.newBuilder();
            builder.fragment(ForeignFragment.class);
            builder.mode(1);
            builder.url(String.format(
                    authInfo.buttons.url, user.uid, user.accessToken, provider.getConfig().game.key
            ));
            builder.start(getOwnerActivity(), OperateActivity.class);
        } else if (v.getId() == ResourceUtils.id("m4399_ope_id_atv_foreign")) {
            // Foreign button clicked.
            AccountProvider provider = AccountProvider.getInstance();
            UserModel user = provider.getUser();
            ActivityLauncher.LaunchBuilder builder = CustomerServiceLauncher.newBuilder();
            builder.fragment(ForeignFragment.class);
            builder.mode(1);
            builder.url(String.format(
                    authInfo.authLink.url, user.uid, user.accessToken, provider.getConfig().game.key
            ));
            builder.start(getOwnerActivity(), OperateActivity.class);
        } else if (v.getId() == ResourceUtils.id("m4399_ope_id_atv_link")) {
            // Link button clicked.
            LinkConfig link = authInfo.link;
            String url = link.url;
            // Credentials are appended starting with '&', so a matching feedback URL is expected
            // to already carry a query string.
            if (isFeedbackUrl(url)) {
                // Feedback pages need the account credentials.
                url += "&udid=" + AccountProvider.getInstance().getUdid()
                        + "&uid=" + AccountProvider.getInstance().getUser().uid
                        + "&accessToken=" + AccountProvider.getInstance().getUser().accessToken;
            }
            ActivityLauncher.LaunchBuilder builder = CustomerServiceLauncher.newBuilder();
            // This page opens in UCFragment, while the review and foreign pages open in
            // ForeignFragment.
            builder.fragment(UCFragment.class);
            builder.mode(1);
            builder.url(url);
            builder.start(getOwnerActivity(), OperateActivity.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the dialog no longer cancel it; this call does not change how the back
        // key behaves.
        setCanceledOnTouchOutside(false);

        ImageView closeView = findViewById(ResourceUtils.id("m4399_ope_id_iv_close"));
        LinearLayout accountLayout = findViewById(ResourceUtils.id("m4399_ope_id_ll_account"));
        TextView accountText = findViewById(ResourceUtils.id("m4399_ope_id_tv_account"));

        AlignTextView titleText = findViewById(ResourceUtils.id("m4399_ope_id_atv_title"));
        AlignTextView warnTipText = findViewById(ResourceUtils.id("m4399_ope_id_atv_warn_tip"));
        AlignTextView tipText = findViewById(ResourceUtils.id("m4399_ope_id_atv_tip"));
        AlignTextView foreignText = findViewById(ResourceUtils.id("m4399_ope_id_atv_foreign"));
        AlignTextView linkText = findViewById(ResourceUtils.id("m4399_ope_id_atv_link"));
        TextView reviewText = findViewById(ResourceUtils.id("m4399_ope_id_tv_review"));
        AlignTextView destroyText = findViewById(ResourceUtils.id("m4399_ope_id_atv_destroy"));

        // Views are bound before listeners are attached. Both steps rely on the lookups above,
        // which assume that the layout set in createConfig contains every id.
        bindViews(closeView, accountLayout, accountText, titleText, warnTipText, tipText,
                reviewText, foreignText, linkText, destroyText);
        bindListeners(closeView, accountLayout, titleText, warnTipText, tipText, reviewText,
                linkText, foreignText, destroyText);
        setDimAmount(authInfo.transparency);

        // Marks entry into the anti-addiction scene; onTouchEvent then feeds the same tracker.
        AccountProvider.getInstance().getTracker().enter(cn.m4399.operate.stat.behavior.BehaviorRecorder.Scene.ANTI);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        AccountProvider.getInstance().getTracker().onTouch(event);
        // The tracker only observes the event; the return value still comes from the base dialog's
        // handling.
        return super.onTouchEvent(event);
    }
}
