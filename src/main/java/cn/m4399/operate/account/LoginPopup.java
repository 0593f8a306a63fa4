/*
 * Shows a dialog asking the user to log in again, with its title, text and button label taken from
 * a server label when available. showInterceptDialog checks the login config flag, fetches the
 * popup label, and builds InterceptDialog from the result whether or not the fetch succeeded,
 * falling back to local string resources. The button starts a new login when the network is up.
 * The dialog observes UserSession and closes itself once a valid UserModel arrives, or any
 * UserModel when login is optional.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.Toast2;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.support.ui.ConfirmDialog;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginPopup {
    /**
     * Sends the device id, the current user's state and a fixed label key as a GET request; the
     * response is parsed into PopupInfo.
     */
    private static void fetchPopupConfig(Callback<PopupInfo> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", AccountProvider.instance().getDeviceId());
        params.put("state", AccountProvider.instance().getUser().state);
        params.put("key", "sdk_login_popup");

        ApiRequest request = ApiRequest.get();
        request.url("https://m.4399api.com/openapiv2/label-index.html");
        request.params(params);
        request.execute(PopupInfo.class, callback);
    }

    private static void relogin(final Activity activity) {
        AccountHelper.login(activity, 10, new Callback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
            }
        });
    }

    public static void showInterceptDialog(final Activity activity) {
        // When popups are disabled, no request is made and no dialog is shown.
        if (AccountProvider.instance().getConfig().login.popupEnabled) {
            fetchPopupConfig(new Callback<PopupInfo>() {
                @Override
                public void onResult(Result<PopupInfo> result) {
                    // The dialog is shown on both success and failure; on failure each text falls
                    // back to a string resource.
                    new InterceptDialog(activity, result).show();
                }
            });
        }
    }

    private static class PopupInfo implements ResponseParser {
        String title;
        String content;
        String buttonName;

        @Override
        public boolean isSuccess(int statusCode, JSONObject server) {
            JsonChecker checker = new JsonChecker();
            checker.expect(200, "code");
            checker.dataKey("result");

            return checker.check(server);
        }

        @Override
        public void parse(JSONObject json) {
            // Missing keys become empty strings.
            content = json.optString("content");
            title = json.optString("title");

            // The button text comes from the first entry.
            JSONArray buttons = json.optJSONArray("buttons");
            // Without a usable first button, buttonName stays null.
            if (buttons == null) return;

            JSONObject btn = buttons.optJSONObject(0);
            if (btn == null) return;

            buttonName = btn.optString("name");
            btn.optString("func");
        }
    }

    private static class InterceptDialog extends ConfirmDialog implements Observer {

        /**
         * The message comes from the fetched content on success, otherwise from the default
         * intercept text.
         */
        private InterceptDialog(final Activity activity, Result<PopupInfo> result) {
            super(activity, createConfig(activity, result),
                    result.isSuccess() ? result.getData().content
                            : ResourceUtils.getString(ResourceUtils.stringId("m4399_ope_account_intercept_dialog_content")));

            // Listen to login results; a valid one closes the dialog.
            UserSession.get().addObserver(this);
        }

        private static BaseDialog.DialogConfig createConfig(final Activity activity,
                Result<PopupInfo> result) {
            // Title and button label follow the same rule: server values on success, resource
            // strings otherwise.
            BaseDialog.DialogConfig config = new BaseDialog.DialogConfig();
            config.title(result.isSuccess() ? result.getData().title
                    : ResourceUtils.getString(ResourceUtils.stringId("m4399_ope_account_intercept_dialog_title")));
            config.positive(result.isSuccess() ? result.getData().buttonName
                    : ResourceUtils.getString(ResourceUtils.stringId("m4399_ope_account_intercept_dialog_action")),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Without a network connection no login starts; a toast is shown and
                            // the dialog stays open.
                            if (ActivityChecker.isNetworkAvailable()) {
                                relogin(activity);
                            } else {
                                Toast2.show(ResourceUtils.stringId("m4399_network_error_no_connection"));
                            }
                        }
                    });

            return config;
        }

        @Override
        public void dismiss() {
            // The observer is removed first, so a later dispatch cannot reach a closed dialog. Any
            // throwable from the base dismiss is ignored.
            UserSession.get().deleteObserver(this);
            try {
                super.dismiss();
            } catch (Throwable t) {
                // Ignored.
            }
        }

        /**
         * Only a UserModel argument can close the dialog, and only when it is valid or login is
         * optional; any other argument leaves the dialog open.
         */
        @Override
        public void update(Observable o, Object arg) {
            // Close the window after a successful login.
            if (arg instanceof UserModel
                    && (((UserModel) arg).isValid() || AccountProvider.instance().getConfig().login.loginOptional)) {
                dismiss();
            }
        }
    }
}
