/*
 * Connects a user center page in a WebView to native Android features. The page calls these
 * @JavascriptInterface methods on the WebView's bridge thread, not the main thread. Methods that
 * touch the UI post their work to the activity's UI thread. The getters (device, game, gameBox,
 * sdk, user, sync) build and return JSON strings synchronously. Results go back to the page as JS
 * calls on alWebView, most often opeApi.personalSettingLayoutRefresh after a setting changes. Face
 * verification runs faceVerify, then showFaceVerifyStatus, then handleButtonAction, where button
 * actions from the server decide whether the flow dismisses, rechecks anti-addiction, switches
 * account or ends the game.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.CheckResult;
import cn.m4399.operate.ActionHandler;
import cn.m4399.operate.AppConfigs;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.AuthenticateListener;
import cn.m4399.operate.ExitCallback;
import cn.m4399.operate.FaceVerifyListener;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.SessionReporter;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.RealNameApi;
import cn.m4399.operate.ScreenRecorder;
import cn.m4399.operate.UnionInfo;
import cn.m4399.operate.account.AccountHelper;
import cn.m4399.operate.account.LoginResults;
import cn.m4399.operate.component.CustomerServiceLauncher;
import cn.m4399.operate.component.FullscreenImageDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.coupon.CouponStore;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.extension.person.CancelAccountHtmlDialog;
import cn.m4399.operate.extension.person.ChangePasswordDialog;
import cn.m4399.operate.extension.person.NewBindIdCardFragment;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.faceverify.FaceDetect;
import cn.m4399.operate.faceverify.FaceVerifyInfo;
import cn.m4399.operate.faceverify.FaceVerifyStatusDialog;
import cn.m4399.operate.main.authenticate.Authenticator;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeProvider;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AndroidVersion;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.SdkVersion;
import cn.m4399.operate.support.Toast2;
import cn.m4399.operate.support.ui.ActivityLauncher;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.support.ui.ConfirmDialog;
import cn.m4399.operate.support.ui.LoadingDialog;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Page script reaches every bridge method by name only, so shrinkers must not remove or rename
 * them.
 */
@Keep
public class UserCenterJsInterface {
    /**
     * Hosts every dialog and launched screen, and is the UI thread target for all posted work.
     */
    private final Activity activity;
    private final AlWebView alWebView;
    /**
     * The user center dialog hosting the WebView. openNewWindow does nothing when it is null or
     * hidden, and sdk reads its window dimensions.
     */
    private final Dialog dialog;
    /**
     * Passed back to the page only as the "cid" key in sdk().
     */
    private final String cid;
    /**
     * Notified with Result.OK each time the page calls hidePlaceholder.
     */
    private final Callback<Void> listener;

    public UserCenterJsInterface(Activity activity, @NonNull AlWebView alWebView, Dialog dialog, String cid, Callback<Void> listener) {
        this.activity = activity;
        this.alWebView = alWebView;
        this.dialog = dialog;
        this.cid = cid;
        this.listener = listener;
    }

    /**
     * Rechecks anti-addiction for the current user while a loading spinner shows. If the result
     * needs reauth, the popup stays open and only the message is toasted. Any other result closes
     * the popup, refreshes the page and resumes anti-addiction.
     */
    private void exitPopupHandle(Activity activity, DialogInterface dialog) {
        final LoadingDialog loading = LoadingDialog.showLoading(activity, ResourceUtils.stringId("m4399_ope_loading"));
        AccountProvider.instance().antiAddiction().check(AccountProvider.instance().currentUser(), true, false,
                new Callback<CheckResult>() {
                    @Override
                    public void onResult(Result<CheckResult> result) {
                        // Dismissed before branching, so the spinner never outlives the check on
                        // either path.
                        loading.dismiss();
                        if (LoginResults.needsReauth(result)) {
                            Toast2.show(result.message());
                        } else {
                            dialog.dismiss();
                            alWebView.callJs("opeApi.personalSettingLayoutRefresh");
                            // Logout happens before resume, so resume runs after the user has been
                            // logged out.
                            if (LoginResults.isLoginAccepted(result)) {
                                LoginResults.logoutUser();
                            }

                            // Runs for every result that did not need reauth, including the one
                            // that just logged out.
                            AccountProvider.instance().antiAddiction().resume();
                        }
                    }
                });
    }

    /**
     * Fetches display info for the given status name in the setting scene, then shows it in a
     * FaceVerifyStatusDialog. Both buttons and the change-account link send their own action and
     * token to handleButtonAction, so the server response decides what each control does.
     */
    private void showFaceVerifyStatus(String status) {
        FaceDetect.requestFaceDetect(null, status, FaceDetect.Scene.setting.label,
                new Callback<FaceVerifyInfo>() {
                    @Override
                    public void onResult(Result<FaceVerifyInfo> result) {
                        final FaceVerifyInfo info = result.data();
                        final FaceVerifyStatusDialog statusDialog =
                                new FaceVerifyStatusDialog(
                                        activity, info,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                handleButtonAction(activity,
                                                        (FaceVerifyStatusDialog) dialog,
                                                        info.primaryButton.action,
                                                        info.primaryButton.token);
                                            }
                                        },
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                handleButtonAction(activity,
                                                        (FaceVerifyStatusDialog) dialog,
                                                        info.secondaryButton.action,
                                                        info.secondaryButton.token);
                                            }
                                        });
                        // A View listener gets no DialogInterface, so statusDialog itself is
                        // passed as the dialog to act on.
                        statusDialog.setAccountListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                handleButtonAction(activity, statusDialog,
                                        info.changeAccount.action,
                                        info.changeAccount.token);
                            }
                        });
                        statusDialog.setDoubtListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the customer service fragment inside OperateActivity at
                                // info.link.url. The status dialog stays open behind it.
                                ActivityLauncher.LaunchBuilder launcher = CustomerServiceLauncher.newBuilder();
                                launcher.fragment(CustomerServiceFragment.class);
                                launcher.title(ResourceUtils
                                        .stringId("m4399_ope_index_customer_service_web_title"));
                                launcher.url(info.link.url);
                                launcher.open(activity, OperateActivity.class);
                            }
                        });

                        statusDialog.show();
                    }
                });
    }

    /**
     * Dispatches a button action string. keyType must be non-null, because a switch on a String
     * calls hashCode. keyValue is read only by face_detect. Unknown actions fall through to
     * default, do nothing and leave the dialog open.
     */
    private void handleButtonAction(Activity activity, Dialog dialog, String keyType, String keyValue) {
        switch (keyType) {
            // Unlike fv_exit_popup, this closes only after an anti-addiction check allows it.
            case "exit_popup":
                exitPopupHandle(activity, dialog);
                break;
            case "exit_game":
                //关闭游戏
                SessionReporter.report(false, new ExitCallback());
                AppContext.instance().release();
                dialog.dismiss();
                AccountProvider.instance().antiAddiction().stop();
                SdkVersion.exitGame(activity);
                break;
            case "switch_account":
                switchAccount(activity, dialog);
                break;
            // Restarts verification with keyValue as the url. The outcome arrives in a new status
            // dialog from showFaceVerifyStatus, so the current one is dismissed.
            case "face_detect":
                faceVerify(keyValue);
                dialog.dismiss();
                break;
            // Closes and refreshes immediately, with no anti-addiction check.
            case "fv_exit_popup":
                dialog.dismiss();
                alWebView.callJs("opeApi.personalSettingLayoutRefresh");
                break;
            case "go_to_gamebox":
                //跳转游戏盒
                GameBoxLauncher launcher = new GameBoxLauncher();
                launcher.init();
                launcher.launch(AccountProvider.instance().context());
                break;
            case "kill_process":
                //关闭游戏，杀死游戏进程
                dialog.dismiss();
                AccountProvider.instance().antiAddiction().stop();
                SdkVersion.killProcess(AccountProvider.instance().context());
                break;
            default:
                break;
        }
    }

    /**
     * Dismisses the dialog and refreshes the page only when the switch succeeds. A failed or
     * cancelled switch leaves the dialog showing.
     */
    private void switchAccount(Activity activity, final DialogInterface dialog) {
        AccountHelper.switchAccount(activity, 25, new Callback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                if (result.isSuccess()) {
                    dialog.dismiss();
                    alWebView.callJs("opeApi.personalSettingLayoutRefresh");
                }
            }
        });
    }

    @JavascriptInterface
    public void actionSettings() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
    }

    @JavascriptInterface
    public void authenticate(final String callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Authenticator authenticator = new Authenticator();
                // This local listener shadows the listener field, so the field is not notified
                // here.
                AuthenticateListener listener = new AuthenticateListener() {
                    @Override
                    public void onResult(int code, @Nullable String data) {
                        alWebView.callJs(callback, code, data);
                    }
                };

                authenticator.start(activity, listener);
            }
        });
    }

    @JavascriptInterface
    public void bindIdCardClick(final String title, final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The page is refreshed for every result the fragment reports, success or not.
                NewBindIdCardFragment.show(activity, title, url, new Callback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        alWebView.callJs("opeApi.personalSettingLayoutRefresh");
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void bindPhone(String data) throws JSONException {
        final JSONObject root = new JSONObject(data);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = root.optString("title");
                // Only the presence of a btn_x object matters; its contents are never read.
                boolean isShowClose = root.optJSONObject("btn_x") != null;
                String content = root.optString("content");
                String leftButtonText = "";
                String leftUrl = "";
                // Reads only the first button's name and the value of its first url entry. For
                // example, {"buttons":[{"name":"Bind","url":[{"value":"u"}]}]} gives
                // leftButtonText "Bind" and leftUrl "u". Any missing level leaves both as "".
                JSONArray buttons = root.optJSONArray("buttons");
                if (buttons != null) {
                    JSONObject leftBtn = buttons.optJSONObject(0);
                    if (leftBtn != null) {
                        leftButtonText = leftBtn.optString("name");
                        JSONArray leftBtnUrl = leftBtn.optJSONArray("url");
                        JSONObject leftUrlItem = leftBtnUrl != null ? leftBtnUrl.optJSONObject(0) : null;
                        leftUrl = leftUrlItem != null ? leftUrlItem.optString("value") : "";
                    }
                }
                CouponVerifyDialog dialog = new CouponVerifyDialog(activity, title, content, leftButtonText, leftUrl, isShowClose,
                        new Callback<Void>() {
                            @Override
                            public void onResult(Result<Void> result) {
                                // Calls onBindPhoneSuccess inside the couponIframe frame rather
                                // than the top page, so it uses loadJs with a raw javascript: URL
                                // instead of callJs.
                                alWebView.loadJs("javascript:window.frames['couponIframe'].frameElement.contentWindow.opeApi.onBindPhoneSuccess()");
                            }
                        });
                dialog.show();
            }
        });
    }

    @JavascriptInterface
    public void bindPhoneClick(final String title, final String url, final boolean isShowClose) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final BindPhoneDialog dialog = new BindPhoneDialog(activity, title, url, isShowClose);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // The page refreshes only when the dialog was closed with result 1 or 2.
                        // Any other value closes without a refresh.
                        if (dialog.result == 1 || dialog.result == 2) {
                            alWebView.callJs("opeApi.personalSettingLayoutRefresh");
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    @JavascriptInterface
    public void cancelAccountClick(final String title, final String url, final boolean isShowClose) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new CancelAccountHtmlDialog(activity, title, url, isShowClose).show();
            }
        });
    }

    @JavascriptInterface
    public void changePasswordClick(final String url, final String title, final boolean isShowClose) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ChangePasswordDialog(activity, title, url, isShowClose).show();
            }
        });
    }

    @JavascriptInterface
    public void closeNewWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper.closeNewWindow(activity);
            }
        });
    }

    @JavascriptInterface
    public String device() throws JSONException {
        JSONStringer dev = new JSONStringer().object().
                key("model").value(Build.MODEL).
                key("version").value(AndroidVersion.release).
                key("api").value(Build.VERSION.SDK_INT).
                key("network").value(AndroidVersion.networkType());
        return dev.endObject().toString();
    }

    @JavascriptInterface
    public void faceVerify(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final LoadingDialog loading = LoadingDialog.showLoading(activity, ResourceUtils.stringId("m4399_ope_loading"));
                RealNameApi.verifyFace(activity,
                        AccountProvider.instance().config().game.id,
                        AccountProvider.instance().currentUser().uid,
                        url, new FaceVerifyListener() {
                            @Override
                            public void onResult(int code, String message, String extra) {
                                loading.dismiss();
                                // Code 184 only toasts the message and ends the flow without a
                                // status dialog.
                                if (code == 184) {
                                    Toast2.show(message);
                                    return;
                                }

                                // 200 maps to success, 201 to limit, and every other code to fail.
                                // The enum constant name, such as "success", is the string
                                // showFaceVerifyStatus sends.
                                FaceDetect.FaceStatus status = FaceDetect.FaceStatus.fail;
                                if (code == 200) {
                                    status = FaceDetect.FaceStatus.success;
                                } else if (code == 201) {
                                    status = FaceDetect.FaceStatus.limit;
                                }
                                showFaceVerifyStatus(status.name());
                            }
                        });
            }
        });
    }

    @JavascriptInterface
    public String game() throws JSONException {
        UnionInfo union = RechargeProvider.instance().union();
        JSONStringer game = new JSONStringer().object().key("union").value(
                union == null ? "" : union.id
        ).key("key").value(AppContext.instance().options().gameKey())
                .key("pkgName").value(AppContext.application().getPackageName())
                .key("clientId").value(AccountProvider.instance().config().client.clientId)
                .key("boxId").value(AccountProvider.instance().config().box.boxId)
                .key("forumId").value(AccountProvider.instance().config().box.forumId)
                .key("circleId").value(AccountProvider.instance().config().box.circleId)
                .key("orientation").value(AppContext.instance().options().orientation())
                .key("team").value(AccountProvider.instance().config().client.team);

        return game.endObject().toString();
    }

    @JavascriptInterface
    public String gameBox() throws JSONException {
        JSONStringer box = new JSONStringer().object().
                key("installed").value(ActivityChecker.isGameBoxInstalled()).
                key("udid").value(AccountProvider.instance().udid()).
                key("versionName").value(SdkVersion.gameBoxVersionName()).
                key("versionCode").value(SdkVersion.gameBoxVersionCode());
        return box.endObject().toString();
    }

    @JavascriptInterface
    public void hidePlaceholder() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onResult(Result.OK);
                DialogHelper.setPlaceholderVisibility(dialog, View.GONE);
            }
        });
    }

    @JavascriptInterface
    public void hideWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper.hideWindow(activity);
            }
        });
    }

    @JavascriptInterface
    public void kickOut(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        String toast = json.optString("toast");
        AccountHelper.kickOut(AccountProvider.instance().context(), 606, toast);
    }

    @JavascriptInterface
    public void log(String type, String message) {
        Logger.log("%s, %s", type, message);
    }

    @JavascriptInterface
    public void logoutClick() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseDialog.DialogConfig config = new BaseDialog.DialogConfig();
                config.positive(ResourceUtils.stringId("m4399_ope_uc_action_logout"), new DialogInterface.OnClickListener() {
                    // This dialog parameter shadows the field, so it closes the confirm prompt.
                    // The user center is hidden separately through DialogHelper after logout.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AccountHelper.logout(true);
                        dialog.dismiss();
                        DialogHelper.hideWindow(activity);
                    }
                });
                config.message(ResourceUtils.stringId("m4399_ope_uc_logout_warning_msg"));
                config.negative(ResourceUtils.stringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                new ConfirmDialog(activity, config).show();
            }
        });
    }

    @JavascriptInterface
    public void openFullscreenImg(@NonNull final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The current page URL is passed along with the image url.
                new FullscreenImageDialog(activity, alWebView.getUrl(), url).show();
            }
        });
    }

    @JavascriptInterface
    public void openFullscreenVideo(@NonNull final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityLauncher.LaunchBuilder builder =
                        ActivityLauncher.with(activity, OperateActivity.class);

                // The video url reaches FullscreenVideoFragment under the extra key VIDEO_URL.
                builder.fragment(FullscreenVideoFragment.class);
                builder.extra("VIDEO_URL", url);
                builder.start();
            }
        });
    }

    @JavascriptInterface
    public void openNewWindow(final String data) throws JSONException {
        final JSONObject root = new JSONObject(data);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A call that arrives after the user center has closed or been hidden opens
                // nothing.
                if (dialog == null || !dialog.isShowing()) {
                    return;
                }

                ViceDialog viceDialog;
                String title = root.optString("title");
                String url = root.optString("url");
                // optBoolean gives false for missing keys, so by default there is no navigation
                // bar and closeVisibility is false.
                boolean showNavigationBar = root.optBoolean("showNavigationBar");
                boolean closeVisibility = root.optBoolean("closeVisibility");

                //取消其他 webview 窗口
                DialogHelper.closeNewWindow(activity);
                // The title is used only on the navigation bar path; without a bar it is ignored.
                if (showNavigationBar) {
                    BaseDialog.DialogConfig config = new BaseDialog.DialogConfig();
                    config.title(title);
                    viceDialog = new ViceDialog(activity, url, config, closeVisibility);
                } else {
                    viceDialog = new ViceDialog(activity, url, closeVisibility);
                }
                viceDialog.show();
            }
        });
    }

    @JavascriptInterface
    public void performAction(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        ActionHandler.Action action = new ActionHandler.Action();
        action.parse(json);

        ActionHandler.perform(activity, action);
    }

    @JavascriptInterface
    public void screenRecordAct() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Below Lollipop this does nothing, which matches the screenRecordSupport flag
                // that sdk() reports as false there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ScreenRecorder.start(activity);
                }
            }
        });
    }

    @JavascriptInterface
    public String sdk() {
        try {
            final boolean isPortrait = AppContext.instance().options().isPortrait();
            // Close-button size in dp: 64 by 20 in portrait, 16 by 48 in landscape.
            final int widthPx = ResourceUtils.dpToPx(isPortrait ? 64.0F : 16.0F);
            final int heightPx = ResourceUtils.dpToPx(isPortrait ? 20.0F : 48.0F);

            JSONStringer sdk = new JSONStringer().object().
                    key("isPortrait").value(isPortrait).
                    key("device").value(AccountProvider.instance().device()).
                    key("versionName").value(SdkVersion.versionName()).
                    key("versionCode").value(SdkVersion.versionCode()).
                    key("ua").value(AppContext.environment().userAgent).
                    key("screenRecordSupport").value(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ScreenRecorder.isSupported()).
                    key("cid").value(this.cid);

            // Size keys are added only on Android M and above, so older devices get no width or
            // height keys. Each dimension is doubled before pxToDp. The close width is subtracted
            // from width and viceWidth. For example, with a dimension width of 300 and a density
            // of 2, width is 600 px, or 300 dp. A portrait close width of 2×128 px is 128 dp, so
            // width comes out as 172.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int width = DialogHelper.dimension(this.dialog.getWindow(), "width") * 2;
                float closeWidth = widthPx * 2;
                int height = DialogHelper.dimension(this.dialog.getWindow(), "height") * 2;
                int left = DialogHelper.dimension(this.dialog.getWindow(), "left") * 2;
                int viceWidth = DialogHelper.dimension(this.dialog.getWindow(), "viceWidth") * 2;
                sdk.key("width").value(ResourceUtils.pxToDp(width) - ResourceUtils.pxToDp(closeWidth)).
                        key("height").value(ResourceUtils.pxToDp(height)).
                        key("mainWidth").value(ResourceUtils.pxToDp(left)).
                        key("viceWidth").value(ResourceUtils.pxToDp(viceWidth) - ResourceUtils.pxToDp(closeWidth)).
                        key("closeWidth").value(ResourceUtils.pxToDp(closeWidth)).
                        key("closeHeight").value(ResourceUtils.pxToDp(heightPx * 2));
            }
            return sdk.endObject().toString();

        } catch (Throwable e) {
            // The error view has to change on the UI thread, while the "" return goes straight
            // back to the bridge thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only a UserCenterDialog host can show the error. Any other host just returns
                    // "".
                    if (dialog != null && dialog instanceof UserCenterDialog) {
                        ((UserCenterDialog) dialog).showError(AccountProvider.instance().config().userCenter.url, ResourceUtils.getString(ResourceUtils.stringId("m4399_network_error_normal")));
                    }
                }
            });
            return "";
        }
    }

    @JavascriptInterface
    public void serviceClick(final String data) throws JSONException {
        final JSONObject root = new JSONObject(data);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new CustomerServiceLauncher().openCustomerService(activity, root.optString("serviceUrl"), root.optJSONObject("config"));
            }
        });
    }

    @JavascriptInterface
    public void switchAccount() {
        // Without the game box and with web login configured, only the switch tip opens. The
        // switch itself runs on the bridge thread, and its empty callback does not refresh the
        // page.
        if (!ActivityChecker.isGameBoxInstalled() && AccountProvider.instance().config().login.webLogin) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AppConfigs().open(activity, AppConfigs.current().switchTip, false);
                }
            });
        } else {
            AccountHelper.switchAccount(activity, 22, new Callback<UserModel>() {
                @Override
                public void onResult(Result<UserModel> result) {
                }
            });
        }
    }

    @JavascriptInterface
    public String sync(String data) throws JSONException {
        CouponStore store = AccountProvider.instance().couponStore();
        JSONObject states = new JSONObject(data);
        Iterator<String> keys = states.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // getInt throws JSONException on a non-integer value. Keys already stored before it
            // stay saved.
            store.data().put(AccountProvider.instance().currentUser().uid + "-" + key, states.getInt(key));
            store.save();
        }
        return store.data().toString().replaceAll(AccountProvider.instance().currentUser().uid + "-", "");
    }

    @JavascriptInterface
    public String user() throws JSONException {
        UserModel usr = AccountProvider.instance().currentUser();
        JSONStringer user = new JSONStringer().object().
                key("uid").value(usr.uid).
                key("accessToken").value(usr.accessToken).
                key("state").value(usr.state).
                key("avatar").value(usr.avatar).
                key("nick").value(usr.nick).
                key("name").value(usr.name).
                key("server").value(usr.server).
                key("accountType").value(Prefs.getString("key_login_type", "4399")).
                key("vipLevel").value(usr.level);
        return user.endObject().toString();
    }
}
