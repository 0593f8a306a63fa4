/*
 * Provides carrier one-tap login through the CtAuth SDK as a LoginProvider. init() checks the
 * client config, starts the SDK and prepares pre-login, while login() fetches pre-login data,
 * hooks and opens the SDK auth page, and then exchanges its access and auth codes with the login
 * API. The latest auth result and login URL are kept in fields, so loginByUsername relies on an
 * earlier successful auth page. Failures go to the login listener, and all failures except the two
 * fallback codes are also reported as stat events.
 */
package cn.m4399.operate;

import static cn.m4399.operate.support.ResourceUtils.getString;
import static cn.m4399.operate.support.ResourceUtils.stringId;
import static cn.m4399.operate.support.ResourceUtils.viewId;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.CheckBox;

import androidx.annotation.NonNull;

import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.m4399.operate.account.login.ApiUtil;
import cn.m4399.operate.account.login.CarrierType;
import cn.m4399.operate.account.login.ClientConfig;
import cn.m4399.operate.account.login.core.LoginManager;
import cn.m4399.operate.account.login.core.LoginProvider;
import cn.m4399.operate.account.login.core.LoginRequester;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.component.ActivityLifecycleAdapter;

import java.util.HashMap;
import java.util.Map;

public class TianyiLoginManager implements LoginProvider {
    private final String appTag;
    private final CtPreLogin ctPreLogin;
    private final LoginRequester loginApi;
    private boolean initialized;
    private String appId;
    private String loginUrl;
    /**
     * Set only after the auth page succeeds; putAuthParams reads it without a null check.
     */
    private CtAuthResult authResult;
    private ActivityLifecycleAdapter authPageHook;

    public TianyiLoginManager(String appTag) {
        this.appTag = appTag;
        this.ctPreLogin = new CtPreLogin();
        this.loginApi = new LoginRequester("tianyi", "3.8.12", appTag);
    }

    /**
     * Adds the auth fields to the caller's map and returns that same map. The sign covers
     * accessCode, authCode, clientId, packageName, carrier and username in that order.
     */
    private Map<String, String> putAuthParams(String username, Map<String, String> params) {
        params.put("accessCode", authResult.accessCode);
        params.put("authCode", authResult.authCode);
        String clientId = LoginManager.getInstance().getClientId();
        params.put("clientId", clientId);
        String packageName = ApiUtil.getPackageName();
        params.put("packageName", packageName);
        String carrier = CarrierType.getCarrierName();
        params.put("service", carrier);
        params.put("username", username);
        params.put("sign", ApiUtil.sign(authResult.accessCode, authResult.authCode, clientId, packageName, carrier, username));
        return params;
    }

    private void reportFailure(int errorCode, @NonNull CtAuthResult result) {
        EventReport failure = new EventReport();
        failure.event("3rd_login");
        failure.result(new Result<>(errorCode, false, "3rd login failure", result));
        failure.sdk("tianyi", "3.8.12", CarrierType.getSimOperator(), appId);
        StatReporter.report(failure.build());
    }

    private void hookAuthPage(Activity activity, LoginUiConfig config) {
        // The hook of an earlier open is replaced, so one hook at a time watches the auth page.
        activity.getApplication().unregisterActivityLifecycleCallbacks(authPageHook);
        // Runs for every resumed activity in the app, but acts only on the SDK's auth activity by
        // exact class name.
        authPageHook = new ActivityLifecycleAdapter() {
            @Override
            public void onActivityResumed(@NonNull Activity authActivity) {
                if (authActivity.getClass().getName()
                        .equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
                    ActivityStyler.apply(authActivity, config.getStyle());
                    LoginManager.getInstance().getPageHook().onPageResumed(authActivity);
                    CheckBox checkBox = authActivity.findViewById(viewId("ct_auth_privacy_checkbox"));
                    // The checkbox is looked up by resource id and may be absent, so its state is
                    // set only when it is found.
                    if (checkBox != null) checkBox.setChecked(config.isPrivacyChecked());
                }
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(authPageHook);
    }

    private void openAuthPage(final Activity activity, final LoginUiConfig config,
                              final LoginParams params) {
        final LoginListener apiCallback = LoginManager.getInstance().getLoginListener();
        final CtAuthViewBuilder viewBuilder = new CtAuthViewBuilder(activity.getLayoutInflater());

        Logger.debug("====== 3.2 CtUnion use 3rd service...");
        CarrierType.logCarrierInfo(activity, stringId("m4399_login_3rd_ct"));
        hookAuthPage(activity, config);
        AuthViewConfig viewConfig = viewBuilder.buildViewConfig(config);

        // The page config and the view config come from the same builder and UI config, so the
        // layout and the page settings stay consistent.
        CtAuth.getInstance().openAuthActivity(activity, viewBuilder.buildPageConfig(config), viewConfig, new ResultListener() {
            @Override
            public void onResult(String data) {
                boolean needFallback = false;
                final CtAuthResult result = CtAuthResult.parse(data);

                Logger.info("====== 3.3 CtUnion callback: %s", result.isSuccess());
                Logger.verbose("****** 3.3 CtUnion callback: %s", result.getCode());

                if (result.isSuccess()) {
                    // The page is closed before the server login, so the SDK screen does not stay
                    // open while the request runs.
                    CtAuth.getInstance().finishAuthActivity();

                    authResult = result;
                    // Extra params are copied into a new map, so the auth fields never change the
                    // config's own map. The username is empty on this path.
                    loginApi.login(loginUrl, putAuthParams("", new HashMap<>(config.getExtraParams())),
                            apiCallback, params);
                } else {
                    int error = result.getCode();
                    // Codes 80200 and 80201 count as fallback cases: the page always closes and no
                    // failure event is reported.
                    if (error == 80200 || error == 80201) {
                        needFallback = true;
                    }

                    // Other failures close the page only if the config asks for it and the view
                    // builder has not set keepPage.
                    if (needFallback || (config.isCloseOnFailure() && !viewBuilder.keepPage)) {
                        CtAuth.getInstance().finishAuthActivity();
                    }

                    if (!needFallback) {
                        reportFailure(error, result);
                    }

                    // The listener is told about every failure, including fallback ones.
                    LoginManager.notifyFailure(apiCallback, error, result.getMessage());
                }

                // Runs on success and failure alike, so each auth attempt starts from fresh
                // pre-login state.
                ctPreLogin.reset();
            }
        });
    }

    @Override
    public String getName() {
        return appTag;
    }

    @Override
    public void init(final ClientConfig cfg, final StatusCallback callback) {
        // All three carrier values must be non-empty; otherwise status 180 is reported and the SDK
        // stays uninitialized.
        if (TextUtils.isEmpty(cfg.getCtKey())
                || TextUtils.isEmpty(cfg.getCtSecret())
                || TextUtils.isEmpty(cfg.getCtApi())) {
            callback.onStatus(180L, getString(stringId("m4399_login_error_config_miss")));
            return;
        }

        appId = cfg.getCtKey();

        // The SDK is started before pre-login is initialized, and both use the same appId.
        initCtSdk(cfg);
        ctPreLogin.init(appId, callback);

        loginApi.setAppId(appId);
    }

    @Override
    public void preLogin(final StatusCallback callback) {
        // Fetching needs the SDK; before it starts, 80103 is reported instead.
        if (isInitialized()) {
            ctPreLogin.fetch(new Callback<PreLoginInfo>() {
                @Override
                public void onResult(Result<PreLoginInfo> result) {
                    callback.onStatus(result.getCode(), result.getMessage());
                }
            });
        } else {
            callback.onStatus(80103L, getString(stringId("m4399_login_error_not_init")));
        }
    }

    private void initCtSdk(ClientConfig cfg) {
        CtAuth.getInstance().init(AppContext.getContext(), appId, cfg.getCtSecret(), AppContext.getOptions().sdkDebug);
        // Set even when init() was never called, so login() can start the SDK lazily.
        initialized = true;

        Logger.info("====== 1.2 Init 3rd service: %s ======", getName() + ", " + isInitialized());
    }

    @Override
    public void loginByUsername(String username) {
        // Sends the username with the auth codes from the last successful auth page and the login
        // URL stored by login().
        loginApi.loginWithUsername(loginUrl, putAuthParams(username, new HashMap<String, String>()),
                LoginManager.getInstance().getLoginListener());
    }

    @Override
    public void login(final Activity activity, final ClientConfig config, LoginUiConfig uiConfig,
                      final LoginListener callback, final LoginParams params) {
        // Covers callers that reach login() without a successful init(). Here appId may still be
        // unset, since only init() assigns it.
        if (!initialized) {
            initCtSdk(config);
            Logger.info("====== 3.1 CtUnion: 3rd service OK: %s", initialized);
        }

        ctPreLogin.fetch(new Callback<PreLoginInfo>() {
            @Override
            public void onResult(Result<PreLoginInfo> result) {
                if (result.isSuccess()) {
                    // The login URL is stored only after pre-login succeeds, just before the page
                    // opens, so a failed fetch leaves the previous URL in place.
                    loginUrl = config.getCtApi();
                    openAuthPage(activity, uiConfig, params);
                } else {
                    LoginManager.notifyFailure(callback, result.getCode(), result.getMessage());
                }
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }
}
