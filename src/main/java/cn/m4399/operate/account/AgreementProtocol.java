/*
 * Checks whether the device has accepted the current protocol, shows a notice dialog when it has
 * not, and reports acceptance to the server with limited retries. checkProtocol compares the
 * protocol name stored in Prefs with the one in the provider config. On a match it succeeds at
 * once; otherwise it fetches a notice into ProtocolNoticeInfo and shows it in
 * AgreementProtocolDialog. Accepting calls agreeProtocol, whose retryable failures set the
 * agreeFailed flag that retryAgree reads before resubmitting.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.JsonChecker;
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
import cn.m4399.operate.support.component.MaxHeightScrollView;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.network.ApiResponse;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static state shared by every caller. agreeFailed is set when the last agree request failed in a
 * retryable way. retryCount counts resubmissions and is never reset in this class.
 */
public class AgreementProtocol {
    private static boolean agreeFailed;
    private static int retryCount;

    /**
     * 获取协议书并弹窗真正显示协议内容
     *
     * @param activity 获取上下文
     * @param cb       回调接口
     */
    static void checkProtocol(final Activity activity, final Callback<Void> cb) {
        // An empty default means nothing was stored, which always leads to a fetch.
        String localProtocol = Prefs.getString("key_auth_agreement_protocol", "");
        String updateProtocol = AccountProvider.getInstance().getConfig().protocol.name;

        // Example: stored name v2 with config name v2 succeeds without a request; stored v1
        // against v2, or nothing stored, asks the server for a notice.
        if (!TextUtils.isEmpty(localProtocol) && localProtocol.equals(updateProtocol)) {
            cb.onResult(Result.SUCCESS);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("device", AccountProvider.getInstance().getDeviceId());
        // 赋值固定值
        params.put("type", "1");
        // The previously stored name, empty if none, goes with the request.
        params.put("protocol", localProtocol);

        ApiRequest request = ApiRequest.create();
        request.url("https://m.openapi.example/openapiv2/protocol-notice.html");
        request.params(params);
        request.fetch(ProtocolNoticeInfo.class, new Callback<ProtocolNoticeInfo>() {
            @Override
            public void onResult(Result<ProtocolNoticeInfo> result) {
                if (result.isSuccess()) {
                    new AgreementProtocolDialog(activity, result.data(), cb).show();
                } else {
                    // A failed notice fetch is treated as acceptance, so login is not blocked.
                    cb.onResult(Result.SUCCESS);
                }
            }
        });
    }

    /**
     * 回调同意协议书接口
     *
     * @param protocol 协议书名
     */
    static void agreeProtocol(String protocol) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", AccountProvider.getInstance().getDeviceId());
        params.put("protocol", protocol);
        // The current user's uid goes along with the device id and protocol name.
        params.put("uid", AccountProvider.getInstance().getCurrentUser().uid);

        ApiRequest request = ApiRequest.create();
        request.url("https://m.openapi.example/openapiv2/protocol-agree.html");
        request.params(params);
        request.send(new Callback<ApiResponse>() {
            @Override
            public void onResult(Result<ApiResponse> result) {
                // Success clears agreeFailed, so retryAgree then does nothing. A retryable failure sets
                // it. Any other failure leaves it unchanged.
                if (result.isSuccess()) {
                    agreeFailed = false;
                } else if (result.isRetryable()) {
                    agreeFailed = true;
                    // Only resubmissions chain on their own: the first retry must come from a call
                    // to retryAgree while retryCount is 0, after which each retryable failure
                    // triggers the next.
                    if (retryCount > 0) {
                        retryAgree();
                    }
                }
            }
        });
    }

    /**
     * 重新提交已保存的协议，最多三次
     */
    static void retryAgree() {
        // Trace: after a retryable failure, retryAgree at count 0 resubmits and sets 1. Later
        // failures resubmit at 1 and 2, raising the count to 3, after which nothing more is sent.
        // That makes at most three resubmissions in all, and the resubmitted name is the one in
        // Prefs at that moment.
        if (agreeFailed && retryCount < 3) {
            agreeProtocol(Prefs.getString("key_auth_agreement_protocol",""));
            ++retryCount;
        }
    }

    /**
     * Parses the notice; name fields default to empty so a missing button gives the dialog a null
     * label, while func fields stay null.
     */
    private static class ProtocolNoticeInfo implements ResponseParser {
        private String title, content, read;
        private String okName = "", okFunc;
        private String cancelName = "", cancelFunc;

        @Override
        public boolean isSuccess(int status, JSONObject json) {
            JsonChecker checker = new JsonChecker();
            checker.expect(200, "code");
            checker.require("result");
            return checker.check(json);
        }

        @Override
        public void parse(JSONObject json) {
            title = json.optString("title");
            content = json.optString("content");
            read = json.optString("read");

            // Button order: with two or more entries the first is cancel and the second ok, e.g.
            // [Disagree/cancel, Agree/ok]; extra entries are ignored.
            JSONArray btnArray = json.optJSONArray("buttons");
            if (btnArray != null) {
                JSONObject ok;
                if (btnArray.length() > 1) {
                    JSONObject cancel = btnArray.optJSONObject(0);
                    ok = btnArray.optJSONObject(1);
                    cancelName = cancel.optString("name");
                    cancelFunc = cancel.optString("func");
                } else {
                    // An empty array returns with no ok func; exactly one entry is the ok button,
                    // and cancel keeps its defaults.
                    if (btnArray.length() <= 0) {
                        return;
                    }
                    ok = btnArray.optJSONObject(0);
                }
                okName = ok.optString("name");
                okFunc = ok.optString("func");
            }
        }
    }

    /**
     * Same layout and flow as AgreementDialog, but fed by ProtocolNoticeInfo; the protocol name
     * always comes from the provider config at the moment of the click.
     */
    private static class AgreementProtocolDialog extends CommonDialog implements Callback<String> {
        private final ProtocolNoticeInfo info;

        private AgreementProtocolDialog(Activity owner, ProtocolNoticeInfo info, Callback<Void> callback) {
            super(owner, AgreementProtocolDialog.buildConfig(info, callback));
            setOwnerActivity(owner);
            this.info = info;
            // Raised on construction and cleared only by ok.
            Prefs.putBoolean("key_need_agree", true);
        }

        private static BaseDialog.DialogConfig buildConfig(final ProtocolNoticeInfo info,
                                                final Callback<Void> callback) {
            BaseDialog.DialogConfig config = new BaseDialog.DialogConfig();
            config.setLayout(ResourceUtils.getLayout("m4399_ope_account_agreement_dialog"));
            config.setWidth(ResourceUtils.getDimen("m4399_dialog_width_medium"));
            config.setNegativeButton(TextUtils.isEmpty(info.cancelName) ? null : Html.fromHtml(info.cancelName),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onAgreementAction(info.cancelFunc, dialog, callback);
                        }
                    });
            config.setPositiveButton(TextUtils.isEmpty(info.okName) ? null : Html.fromHtml(info.okName),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onAgreementAction(info.okFunc, dialog, callback);
                        }
                    });
            return config;
        }

        private static void onAgreementAction(String action, DialogInterface dialog,
                                              Callback<Void> callback) {

            Result<Void> result;
            // Unknown actions return without dismissing or calling back, so the dialog stays open;
            // a failed activity check on ok does the same after a toast.
            switch (action) {
                // 同意协议
                case "ok":
                    if (!ActivityChecker.check()) {
                        Toast2.show(ResourceUtils.getString("m4399_ope_share_pic_down_error"));
                        return;
                    }
                    dialog.dismiss();
                    // 保存协议名称
                    Prefs.putString("key_auth_agreement_protocol",AccountProvider.getInstance().getConfig().protocol.name);
                    Prefs.putBoolean("key_need_agree", false);
                    AgreementProtocol.agreeProtocol(AccountProvider.getInstance().getConfig().protocol.name);
                    result = Result.SUCCESS;
                    break;
                // 不同意
                case "cancel":
                    dialog.dismiss();
                    // 保存协议名称
                    Prefs.putString("key_auth_agreement_protocol",AccountProvider.getInstance().getConfig().protocol.name);
                    result = new Result<>(1, false, ResourceUtils.getString("m4399_ope_account_login_disagreement"));
                    break;
                // kill process.
                case "kill_process":
                    dialog.dismiss();
                    // Code 5 tells the caller that the user chose to quit the game.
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

            final View placeholder = findViewById(ResourceUtils.getId("m4399_ope_id_agreement_placeholder"));
            // Hidden on every focus change and shown again after 500 ms.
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
            // 70 dp in pixels caps the read section's height.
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

            title.setOnALabelClick(this);
            content.setOnALabelClick(this);
            read.setOnALabelClick(this);
        }

        @Override
        public void onResult(Result<String> result) {
            // Link clicks in any of the three text views end here and go to UrlActionDispatcher.
            UrlActionDispatcher.handleJump(getOwnerActivity(), this, result.data());
        }
    }
}
