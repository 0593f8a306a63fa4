/*
 * Static entry points for account actions: logging out, switching auto login, starting the login
 * flows and reacting to server result codes. Every login variant first asks UserSession for
 * agreement data. It passes a callback that decides between showing the agreement and logging in,
 * and switching account reuses these login paths. Codes 606 to 609 force a logout on the UI
 * thread. Code 104 for a logged-in user does the same and then shows a dialog whose button quits
 * the game.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.SdkVersion;
import cn.m4399.operate.support.Toast2;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.support.ui.ConfirmDialog;
import cn.m4399.operate.extension.index.DialogHelper;
import cn.m4399.operate.extension.index.UserCenterHelper;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;

import org.json.JSONArray;

/**
 * Account helper.
 */
public class AccountHelper {

    public static void logout() {
        // Ends the session through the shared AccountProvider; the auto-login setting is left as
        // it is.
        AccountProvider.getInstance().logout();
    }

    /**
     * Logs out; true also turns auto login off (the user chose to leave).
     */
    public static void logout(boolean autoLoginOff) {
        if (autoLoginOff) {
            setAutoLogin(false);
        }
        logout();
    }

    public static void setAutoLogin(boolean set) {
        LoginPrefs.setAutoLogin(set);
    }

    public static void loginWithAgreement(
            Activity activity,
            int requestCode,
            Callback<UserModel> callback,
            Callback<Void> checkCallback
    ) {
        // Same agreement-first path as login, but the agreement callback is also handed
        // checkCallback.
        UserSession.getInstance().requestAgreement(
                new AgreeCheckLoginCallback(activity,requestCode ,callback, checkCallback)
        );
    }
    public static void loginAuto(Activity activity, int requestCode, Callback<UserModel> callback) {
        UserSession.getInstance().requestAgreement(
                new AgreeAutoLoginCallback(activity,requestCode ,callback)
        );
    }
    public static void login(Activity activity, int requestCode, Callback<UserModel> callback) {
        UserSession.getInstance().requestAgreement(
            new AgreeLoginCallback(activity,requestCode ,callback)
        );
    }

    /**
     * Switching the account is a new login, whose user replaces the current one.
     */
    public static void switchAccount(Activity activity, int requestCode, Callback<UserModel> callback) {
        login(activity, requestCode, callback);
    }

    public static void switchAccount(Activity activity, int requestCode, Callback<UserModel> callback,
                                     Callback<Void> checkCallback) {
        loginWithAgreement(activity, requestCode, callback, checkCallback);
    }

    /**
     * The page's kick-out: handled as handleError.
     */
    public static void kickOut(Activity activity, int code, String message) {
        handleError(activity, code, message);
    }

    public static void handleError(final Activity activity, int code, final String message) {
        // These codes force the current account to log out
        boolean logout = code == 606 || code == 607 || code == 608 || code == 609;
        // Posted to the UI thread because it closes the user center and shows a toast. Codes other than
        // 606 to 609 do nothing here.
        if (logout) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.hideWindow(activity);
                    UserCenterHelper.close(activity);
                    logout(true);
                    Toast2.showMessage(message);
                }
            });
        }
    }

    public static void handleLoginCode(final Activity activity, int code, String message, JSONArray buttons) {
        // Only acts while someone is logged in; with no user every code is ignored.
        if (!AccountProvider.getInstance().isLoggedIn()) {
            return;
        }
        if (code == 104) {
            // Code 104 reuses the 606 path, so the windows close, the session ends and auto login
            // is switched off; when called on the UI thread, runOnUiThread runs that work at once,
            // before the dialog below is built.
            handleError(activity, 606, "");
            BaseDialog.DialogConfig config = new BaseDialog.DialogConfig();
            config.setMessage(message);
            // The first entry of buttons supplies the label of the dialog's only button.
            String okBtn = buttons.optJSONObject(0).optString("name");
            config.setPositiveButton(okBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Confirming leaves the game instead of returning to a login screen.
                    SdkVersion.quit(activity);
                }
            });
            new ConfirmDialog(activity, config).show();
        } else {
            // Anything but 104 goes to handleError, which ignores codes outside 606 to 609.
            handleError(activity, code, message);
        }

    }

    public static void authorize(Activity activity, UserModel account, int requestCode, Callback<UserModel> callback) {
        // Delegates to UserSession with the given account; the outcome arrives on callback.
        UserSession.getInstance().authorize(activity, account, requestCode, callback);
    }
}
