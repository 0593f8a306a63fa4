/*
 * Runs one-key login through the UniAccountHelper SDK. init checks the key, secret and API
 * address, starts that SDK, requests a first pre-login and prepares the LoginRequester. login
 * makes sure the SDK is started, gets a valid pre-login, then opens WoLoginActivity with the
 * masked phone number and access code. The activity reports back through the LoginCallback created
 * here; its LoginResultTask writes accessToken and calls fillParams before sending the server
 * login, then refreshes pre-login and clears loginCallback.
 */
package cn.m4399.operate.account.onekey.wo;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.LoginListener;
import cn.m4399.operate.LoginParams;
import cn.m4399.operate.LoginUiConfig;
import cn.m4399.operate.StatusCallback;
import cn.m4399.operate.account.login.ApiUtil;
import cn.m4399.operate.account.login.CarrierType;
import cn.m4399.operate.account.login.ClientConfig;
import cn.m4399.operate.account.login.core.LoginManager;
import cn.m4399.operate.account.login.core.LoginProvider;
import cn.m4399.operate.account.login.core.LoginRequester;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;

import com.unicom.xiaowo.account.shield.UniAccountHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Login provider for Unicom one-key login. Package classes read and write its fields directly:
 * accessToken, loginUrl, loginCallback and uiConfig.
 */
public class WoLoginSdk implements LoginProvider {
    /**
     * Set by LoginResultTask from the login page's result, and read by fillParams both for the map
     * and for the sign.
     */
    String accessToken;
    /**
     * Set once initSdk has called into the SDK; nothing here resets it.
     */
    private boolean initialized;
    final WoPreLoginHelper preLoginHelper = new WoPreLoginHelper();
    final LoginRequester loginSdk = new LoginRequester("wo", "5.2.2", "unicom");

    String loginUrl;
    /**
     * Non-null only between startLoginActivity and the LoginResultTask that handles the page's
     * result.
     */
    Callback<String> loginCallback;
    /**
     * Not null after startLoginActivity, which falls back to a default LoginUiConfig.
     */
    LoginUiConfig uiConfig;

    @Override
    public String getName() {
        return "WoUnicom";
    }

    @Override
    public void init(ClientConfig config, final StatusCallback listener) {
        if (TextUtils.isEmpty(config.getWoKey())
                || TextUtils.isEmpty(config.getWoSecret())
                || TextUtils.isEmpty(config.getWoApi())) {
            // Missing config reports 180 to the listener and ends init.
            listener.onStatus(180, ResourceUtils.getString(ResourceUtils.string(
                    "m4399_login_error_config_miss")));
            return;
        }

        initSdk(config);
        // The listener passed to init receives the code and message of this first pre-login, not
        // of the SDK start.
        preLoginHelper.initPreLogin(config.getWoKey(), listener);

        // prepare is called without waiting for the pre-login reply.
        loginSdk.prepare(config.getWoKey());
    }

    @Override
    public void preLogin(final StatusCallback callback) {
        // If init has not started the SDK, callers get 80103 and no request is made.
        if (isInitialized()) {
            preLoginHelper.obtainPreLogin(new Callback<PreLoginStatus>() {
                @Override
                public void onResult(Result<PreLoginStatus> result) {
                    callback.onStatus(result.getCode(), result.getMessage());
                }
            });
        } else {
            callback.onStatus(80103, ResourceUtils.getString(ResourceUtils.string(
                    "m4399_login_error_not_init")));
        }
    }

    @Override
    public void login(
            final Activity activity, final ClientConfig config, final LoginUiConfig uiConfig,
            final LoginListener listener, final LoginParams params
    ) {
        // Initialize the SDK first.
        if (!initialized) {
            // Starts the SDK here when init did not, using the same key and secret from the
            // config.
            initSdk(config);
            Logger.info("====== 3.1 Login-Wo: 3rd service OK: %s", initialized);
        }

        // Then use the pre-login state, or request a new one.
        preLoginHelper.obtainPreLogin(new Callback<PreLoginStatus>() {
            @Override
            public void onResult(Result<PreLoginStatus> result) {
                // Launch the login page.
                if (result.isSuccess()) {
                    // loginUrl is stored only after a successful pre-login. loginByUsername and
                    // LoginResultTask send it.
                    loginUrl = config.getWoApi();
                    startLoginActivity(activity, uiConfig, params);
                } else {
                    // A failed pre-login goes straight to the caller's listener, and the login
                    // page is not opened.
                    LoginManager.notifyFailure(listener, result.getCode(), result.getMessage());
                }
            }
        });
    }

    @Override
    public void loginByUsername(String token) {
        Map<String, String> params = new HashMap<>();
        fillParams(token, params);
        loginSdk.loginByUsername(loginUrl, params, LoginManager.getInstance().getLoginListener());
    }

    /**
     * Writes six keys into the given map and returns it. The sign is computed from accessToken,
     * clientId, packageName, service and username, which are the same values put here, in that
     * order.
     */
    final Map<String, String> fillParams(String token, Map<String, String> settings) {
        settings.put("accessToken", accessToken);
        String clientId = LoginManager.getInstance().getClientId();
        settings.put("clientId", clientId);
        String packageName = ApiUtil.getPackageName();
        settings.put("packageName", packageName);
        String carrier = CarrierType.getCarrierName();
        settings.put("service", carrier);
        settings.put("username", token);
        settings.put("sign",
                ApiUtil.sign(accessToken, clientId, packageName, carrier, token));
        return settings;
    }

    private void initSdk(ClientConfig config) {
        getSdk().init(
                AppContext.get(),
                config.getWoKey(),
                config.getWoSecret()
        );
        initialized = true;
        Logger.info("====== 1.2 Init 3rd service: %s, %s ", getName(), isInitialized());
    }

    public boolean isInitialized() {
        return initialized;
    }

    private void startLoginActivity(Activity activity, LoginUiConfig uiConfig, LoginParams params) {
        // Stored on the provider because WoLoginActivity reads it back through getUiConfig.
        this.uiConfig = uiConfig != null ? uiConfig : new LoginUiConfig();

        final LoginListener listener = LoginManager.getInstance().getLoginListener();
        // The result callback reports to LoginManager's global listener, not the listener given to
        // login.
        loginCallback = new LoginCallback(WoLoginSdk.this, activity, listener, params);

        Logger.debug("====== 3.2 Login-Wo start activity...");
        CarrierType.logCarrierInfo(activity, ResourceUtils.string("m4399_login_3rd_wo"));

        // Launch auth activity and wait for the result.
        Intent intent = new Intent(activity, WoLoginActivity.class);
        // WoLoginActivity reads these two extras under the same keys; when the mobile extra is
        // empty, the page shows a default label instead.
        intent.putExtra("WoLoginActivity.KEY_DESENSITISED_PHONE_NO", preLoginHelper.getMobile());
        intent.putExtra("WoLoginActivity.KEY_DESENSITISED_ACCESS_CODE", preLoginHelper.getAccessCode());
        activity.startActivity(intent);
        // Uses this.uiConfig rather than the parameter, since the parameter may be null.
        activity.overridePendingTransition(this.uiConfig.getOpenEnterAnim(), this.uiConfig.getOpenExitAnim());
    }

    static UniAccountHelper getSdk() {
        return UniAccountHelper.getInstance();
    }

    Callback<String> getLoginCallback() {
        return loginCallback;
    }

    LoginUiConfig getUiConfig() {
        return uiConfig;
    }
}
