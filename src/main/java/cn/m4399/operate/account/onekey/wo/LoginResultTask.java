/*
 * Finishes a one-key login attempt on the UI thread. A successful result stores its data as the
 * provider's access token and sends the server login with signed parameters. A failed one notifies
 * the listener. Either way a new pre-login is requested and the provider's pending callback is
 * cleared.
 */
package cn.m4399.operate.account.onekey.wo;

import cn.m4399.operate.account.login.core.LoginManager;
import cn.m4399.operate.account.login.core.LoginRequester;
import cn.m4399.operate.support.Result;

import java.util.HashMap;
import java.util.Map;

class LoginResultTask implements Runnable {
    final LoginCallback callback;
    final Result result;

    LoginResultTask(LoginCallback callback, Result result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        if (result.isSuccess()) {
            // Must be stored before fillParams runs, because fillParams puts accessToken into the
            // map and signs with it.
            callback.sdk.accessToken = (String) result.getData();

            // Log the user in with the third-party access token.
            LoginRequester loginSdk = callback.sdk.loginSdk;
            String loginUrl = callback.sdk.loginUrl;
            // Copying into a new HashMap keeps fillParams from writing its keys into the map held
            // by the UI config. The username passed to fillParams is empty on this path.
            Map<String, String> settings = new HashMap<>(callback.sdk.uiConfig.getExtraParams());
            callback.sdk.fillParams("", settings);

            loginSdk.login(loginUrl, settings, callback.listener, callback.params);
        } else {
            LoginManager.notifyFailure(callback.listener, result.getCode(), result.getMessage());
        }

        // Reset and refresh the stored pre-login state.
        callback.sdk.preLoginHelper.refreshPreLogin();
        // Destroys the reference here, manually.
        callback.sdk.loginCallback = null;
    }
}
