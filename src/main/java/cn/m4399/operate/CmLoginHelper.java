/*
 * Implements LoginProvider by answering every request with a fixed status. Any login flow that
 * picks it therefore ends at once with a failure code.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.account.login.ClientConfig;
import cn.m4399.operate.account.login.core.LoginManager;
import cn.m4399.operate.account.login.core.LoginProvider;
import cn.m4399.operate.support.ResourceUtils;

/**
 * The one-key login of the "Cm" carrier values. Its carrier SDK is not part of the library, so
 * it signs nobody in: init reports 180 when the config lacks its keys, and it is never ready
 * (80103, not initialised).
 */
public class CmLoginHelper implements LoginProvider {
    /**
     * The carrier value given at construction also serves as the provider's name.
     */
    private final String carrierValue;

    public CmLoginHelper(String carrierValue) {
        this.carrierValue = carrierValue;
    }

    @Override
    public String getName() {
        return carrierValue;
    }

    @Override
    public void init(ClientConfig config, StatusCallback callback) {
        // The key, the secret and the API must all be non-empty to pass this check. Any empty one
        // gives 180.
        if (TextUtils.isEmpty(config.getCmKey()) || TextUtils.isEmpty(config.getCmSecret())
                || TextUtils.isEmpty(config.getCmApi())) {
            callback.onStatus(180, ResourceUtils.getString(ResourceUtils.string("m4399_login_error_config_miss")));
        } else {
            // Even with a complete config, init still ends in preLogin, whose answer is always
            // 80103.
            preLogin(callback);
        }
    }

    @Override
    public void preLogin(StatusCallback callback) {
        callback.onStatus(80103, notInitialised());
    }

    @Override
    public void login(Activity activity, ClientConfig config, LoginUiConfig uiConfig, LoginListener listener,
                      LoginParams params) {
        // The activity, configs and params of the request are not used. The listener hears 80103
        // at once.
        LoginManager.notifyFailure(listener, 80103, notInitialised());
    }

    @Override
    public void loginByUsername(String username) {
        // There is no listener argument, so the failure goes to whichever listener LoginManager
        // holds.
        LoginManager.notifyFailure(LoginManager.getInstance().getLoginListener(), 80103, notInitialised());
    }

    /**
     * Each call reads the message text from a string resource.
     */
    private static String notInitialised() {
        return ResourceUtils.getString(ResourceUtils.string("m4399_login_error_not_init"));
    }
}
