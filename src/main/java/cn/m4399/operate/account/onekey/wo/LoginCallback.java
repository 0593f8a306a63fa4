/*
 * Receives the access-code result that WoLoginActivity delivers and hands it, together with the
 * provider, launching activity, login listener and login params captured at construction, to a
 * LoginResultTask run on that activity's UI thread.
 */
package cn.m4399.operate.account.onekey.wo;

import android.app.Activity;

import cn.m4399.operate.LoginListener;
import cn.m4399.operate.LoginParams;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.Result;

class LoginCallback implements Callback<String> {
    final Activity activity;
    final LoginListener listener;
    final LoginParams params;
    final WoLoginSdk sdk;

    LoginCallback(WoLoginSdk sdk, Activity activity, LoginListener listener, LoginParams params) {
        this.sdk = sdk;
        this.activity = activity;
        this.listener = listener;
        this.params = params;
    }

    @Override
    public void onResult(Result<String> result) {
        // Task 3, do login if succeed to call 3rd SDK.
        Logger.info("====== 3.3 Login-Wo callback: %s", result.isSuccess());
        Logger.verbose("****** 3.3 Login-Wo callback: %s", result);

        // Posting to the UI thread means the server login, failure notice and pre-login refresh in
        // LoginResultTask all run on the main thread of the captured activity.
        activity.runOnUiThread(new LoginResultTask(this, result));
    }
}
