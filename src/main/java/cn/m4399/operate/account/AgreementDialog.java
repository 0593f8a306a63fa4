/*
 * Modal dialog that shows agreement text from AgreementInfo and turns button presses into a
 * Callback<Void> result. Each button's label and action string come from the server.
 * onAgreementAction maps the action to a result code and stores the protocol name in Prefs. On
 * acceptance it also reports the agreement to the server through AgreementProtocol. Links in the
 * text come back through onResult and are passed to UrlActionDispatcher.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.Toast2;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.support.ui.CommonDialog;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlActionDispatcher;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.support.component.MaxHeightScrollView;

class AgreementDialog extends CommonDialog implements Callback<String> {
    private final AgreementInfo info;

    AgreementDialog(Activity owner, AgreementInfo info, Callback<Void> callback) {
        super(owner, AgreementDialog.buildConfig(info, callback));
        setOwnerActivity(owner);
        this.info = info;
        // The key_need_agree flag is raised as soon as the dialog exists and is cleared only by
        // the ok action, so a declined or abandoned dialog leaves it true.
        Prefs.putBoolean("key_need_agree", true);
    }

    private static BaseDialog.DialogConfig buildConfig(final AgreementInfo info,
            final Callback<Void> callback) {
        BaseDialog.DialogConfig config = new BaseDialog.DialogConfig();
        config.setLayout(ResourceUtils.getLayout("m4399_ope_account_agreement_dialog"));
        config.setWidth(ResourceUtils.getDimen("m4399_dialog_width_medium"));
        // An empty or missing label yields a null button text; a label may carry HTML markup.
        config.setNegativeButton(TextUtils.isEmpty(info.cancelName) ? null : Html.fromHtml(info.cancelName),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onAgreementAction(dialog, info.cancelFunc, callback);
                    }
                });
        config.setPositiveButton(TextUtils.isEmpty(info.okName) ? null : Html.fromHtml(info.okName),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onAgreementAction(dialog, info.okFunc, callback);
                    }
                });
        return config;
    }

    /**
     * Action strings are ok, cancel and kill_process, and each sends one result to callback. The
     * exceptions are ok with a failed activity check and any unknown action: both return early,
     * leaving the dialog open and sending nothing.
     */
    private static void onAgreementAction(
            DialogInterface dialog, String action, Callback<Void> callback) {

        Result<Void> result;
        ProviderConfig config = AccountProvider.getInstance().getConfig();

        switch (action) {
            case "ok":
                // The dialog is not dismissed here, so the user can press the button again.
                if (!ActivityChecker.check()) {
                    Toast2.show(ResourceUtils.getString("m4399_ope_share_pic_down_error"));
                    return;
                }
                dialog.dismiss();
                // 保存协议名称
                if (config != null) {
                    ProviderConfig.Protocol protocol = config.protocol;
                    if (protocol != null) {
                        Prefs.putString("key_auth_agreement_protocol", protocol.name);
                        Prefs.putBoolean("key_need_agree", false);
                        // Reports the agreement to the server; a retryable failure marks it for
                        // retryAgree.
                        AgreementProtocol.agreeProtocol(config.protocol.name);
                    }
                }
                result = Result.SUCCESS;
                break;
            case "cancel":
                dialog.dismiss();
                // The decline result is sent before the protocol name is saved, and key_need_agree
                // stays true.
                callback.onResult(
                        new Result<Void>(1, false,
                                ResourceUtils.getString("m4399_ope_account_login_disagreement")));
                // 保存协议名称
                if (config != null) {
                    ProviderConfig.Protocol protocol = config.protocol;
                    // Without protocol info nothing is stored.
                    if (protocol == null) {
                        return;
                    }
                    Prefs.putString("key_auth_agreement_protocol", protocol.name);
                }
                return;
            case "kill_process":
                dialog.dismiss();
                // Code 5 makes AgreeLoginResultCallback quit the game.
                result = new Result<>(5, false, ResourceUtils.getString("m4399_ope_quit_game"));
                break;
            default:
                return;
        }

        callback.onResult(result);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // On every focus change, gained or lost, the placeholder is hidden and shown again 500 ms
        // later.
        final View placeholder = findViewById(ResourceUtils.getId("m4399_ope_id_agreement_placeholder"));
        placeholder.setVisibility(View.GONE);
        placeholder.postDelayed(new Runnable() {
            @Override
            public void run() {
                placeholder.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    @Override
    protected void initView() {
        // Limit the height of agreement's content.
        MaxHeightScrollView scrollView = findViewById(
                ResourceUtils.getId("m4399_ope_id_msv_read"));
        // Caps the read section at 70 dp converted to pixels; at a display density of 3 that is
        // 210 px.
        scrollView.setMaxHeightIntValue(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,
                        ResourceUtils.getResources().getDisplayMetrics()));

        final AlignTextView title = findViewById(ResourceUtils.getId("m4399_ope_id_atv_title"));
        final AlignTextView content = findViewById(ResourceUtils.getId("m4399_ope_id_atv_content"));
        final AlignTextView read = findViewById(ResourceUtils.getId("m4399_ope_id_atv_read"));

        int color = ResourceUtils.getColor("m4399_ope_color_333333");
        title.setContent(info.title, color, 4.5f, 16);
        color = ResourceUtils.getColor("m4399_ope_color_333333");
        content.setContent(info.content, color, 4f, 14);
        color = ResourceUtils.getColor("m4399_ope_color_666666");
        read.setContent(info.read, color, 4f, 10);

        // All three text views send clicked link data to onResult below.
        title.setOnALabelClick(this);
        content.setOnALabelClick(this);
        read.setOnALabelClick(this);
    }

    @Override
    public void onResult(Result<String> result) {
        // Routes the clicked link's data through UrlActionDispatcher with the owner activity and
        // this dialog.
        UrlActionDispatcher.handleJump(getOwnerActivity(), this, result.data());
    }
}
