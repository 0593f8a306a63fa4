/*
 * Coordinates login through one shared instance. login and its variants store the login callback,
 * plus the bind-phone callback where one is given, check the protocol and open the login screen.
 * Every answer, whether from OAuth, the carrier or a re-authorization, comes back through
 * dispatch, which uses the stored callback once. The instance observes AccountProvider from its
 * creation and passes each notification on to its own observers. Only one login callback is held,
 * so a new login replaces the callback of a pending one, and that earlier callback never hears a
 * result.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import cn.m4399.operate.LoginListener;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.account.login.CarrierType;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.person.OAuthLogin;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.ui.ActivityLauncher;

/**
 * The login session: fetches the agreement, opens the login (the game box's OAuth when the game
 * box answers it, else the carrier's one-key login, then the web login page), takes every login
 * answer through dispatch and tells its observers each user change of the provider.
 */
public class UserSession extends Observable implements Observer {
    static final String AGREEMENT_URL = "https://m.openapi.example/openapiv2/agreement.html";
    static final String LOGIN_PAGE_URL = "https://m.4399api.com/openapi/login.html";
    static final String KEY_ACTION_OAUTH = "LoginRelayFragment.KEY_ACTION_OAUTH";

    /**
     * Created lazily in getInstance; creating it registers it with AccountProvider, so the
     * provider must be usable by then.
     */
    private static UserSession instance;

    /**
     * Set by each login start and cleared by dispatch, so a second dispatch for the same login
     * reaches nobody.
     */
    private Callback<UserModel> loginCallback;
    /**
     * Set only by loginWithAgreement and cleared by onLoginFinished.
     */
    private Callback<Void> checkCallback;

    private UserSession() {
        AccountProvider.getInstance().registerObserver(this);
    }

    /**
     * synchronized so that two threads can't each create and register an instance.
     */
    public static synchronized UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
        }
        return instance;
    }

    public static UserSession get() {
        return getInstance();
    }

    /**
     * Fetches the first-run agreement (device, protocol); answers a failure without asking once a
     * protocol was agreed (a newer one is then the login's protocol notice).
     */
    void requestAgreement(Callback<AgreementInfo> callback) {
        ProviderConfig config = AccountProvider.getInstance().getConfig();
        // Without a config the protocol is sent empty.
        String protocol = config == null ? "" : config.protocol.name;
        // The shortcut needs both a stored protocol and the need-agree flag turned off; while the
        // flag is missing the agreement is still fetched.
        if (!Prefs.getString("key_auth_agreement_protocol", "").isEmpty()
                && !Prefs.getBoolean("key_need_agree", true)) {
            // A failure with code 0 tells the caller that no dialog is needed, and the
            // Agree*LoginCallback classes then log in straight away.
            callback.onResult(new Result<AgreementInfo>(0, false, "agreed"));
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("device", AccountProvider.getInstance().getDeviceId());
        params.put("protocol", protocol);
        ApiRequest request = ApiRequest.get();
        request.url(AGREEMENT_URL);
        request.params(params);
        // The answer is parsed as AgreementInfo and handed to the callback.
        request.execute(AgreementInfo.class, callback);
    }

    public void login(Activity activity, int requestCode, Callback<UserModel> callback) {
        // With no check callback, a later onLoginFinished passes an empty callback to the
        // bind-phone step.
        loginWithAgreement(activity, requestCode, callback, null);
    }

    /**
     * Logs in again with the current user's state when auto login is on and there is a user.
     */
    public void loginAuto(Activity activity, int requestCode, Callback<UserModel> callback) {
        UserModel user = AccountProvider.getInstance().getUser();
        // Auto login needs both the flag, which is on by default, and a valid stored user; if
        // either is missing it falls back to the full login.
        if (LoginPrefs.isAutoLogin() && user.isValid()) {
            authorize(activity, user, requestCode, callback);
        } else {
            login(activity, requestCode, callback);
        }
    }

    /**
     * Shows the protocol notice of a changed protocol, then opens the login; checkCallback hears
     * the bind-phone step that follows a web login. Disagreeing (code 1) ends the login.
     */
    public void loginWithAgreement(final Activity activity, int requestCode, final Callback<UserModel> callback,
                                   Callback<Void> checkCallback) {
        // Stored before the protocol check so that dispatch finds them whichever path answers.
        this.loginCallback = callback;
        this.checkCallback = checkCallback;
        AgreementProtocol.checkProtocol(activity, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                // Code 1 means the user disagreed; dispatch then fails the login with that code
                // and message and no user.
                if (result.code() == 1) {
                    dispatch(result);
                } else {
                    openLogin(activity);
                }
            }
        });
    }

    private void openLogin(Activity activity) {
        ActivityLauncher.LaunchBuilder builder = ActivityLauncher.with(activity, OperateActivity.class);
        // The OAuth action is passed every time, even to the web login page.
        builder.extra(KEY_ACTION_OAUTH, OauthLoginHelper.ACTION_OAUTH);
        // GameBoxFragment is used only when the game box handles the OAuth action, and the carrier
        // login is then skipped.
        if (ActivityChecker.hasHandler(OauthLoginHelper.ACTION_OAUTH, OauthLoginHelper.GAME_BOX)) {
            builder.fragment(GameBoxFragment.class);
        } else {
            builder.fragment(LoginWebFragment.class);
            builder.url(LOGIN_PAGE_URL);
            // The carrier's one-key login first: the web page opens when it can't log in
            CarrierType.login(activity, new LoginListener() {
                @Override
                public void onResult(Result<UserModel> result) {
                    if (result.isSuccess()) {
                        // The carrier user is wrapped in an OauthModel so that dispatch sees the
                        // same shape as an OAuth answer.
                        OauthModel model = new OauthModel();
                        model.user = result.getData();
                        dispatch(new Result<>(result, model));
                        // dispatch must come first: onLoginFinished acts only once the provider
                        // has a logged-in user.
                        onLoginFinished();
                    } else if (result.getCode() == 80200) {
                        dispatch(new Result<>(18, false, ResourceUtils.stringId("m4399_ope_account_login_user_cancelled")));
                    } else {
                        // Any other carrier failure falls back to the web login page.
                        builder.start();
                    }
                }
            });
            // Returns so the builder is not started here too; on this path it starts only from the
            // carrier callback.
            return;
        }
        builder.start();
    }

    /**
     * Authorizes a logged-in account again by its state (OAuthLogin); without one, logs in.
     */
    public void authorize(Activity activity, UserModel account, int requestCode, Callback<UserModel> callback) {
        // A null or invalid account gets the full login, without a check callback.
        if (account == null || !account.isValid()) {
            login(activity, requestCode, callback);
            return;
        }
        // Only the login callback is replaced; checkCallback stays as it was.
        this.loginCallback = callback;
        OAuthLogin.login(account, new Callback<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> result) {
                dispatch(result);
            }
        });
    }

    /**
     * A login answer: a valid user becomes the provider's user; the login's callback hears it.
     * After a login (not a refresh of the current user) a failed agree report is sent again and
     * the anti-addiction check of the login runs.
     */
    public void dispatch(Result<?> result) {
        // Only an OauthModel carries a user; any other data, such as that of a Void failure, gives
        // null and therefore a failure.
        Object data = result.getData();
        UserModel user = data instanceof OauthModel ? ((OauthModel) data).user : null;
        boolean success = result.isSuccess() && user != null && user.isValid();
        // Taken and cleared before anything else runs, so each login is answered at most once,
        // even if the callback starts another login.
        Callback<UserModel> callback = loginCallback;
        loginCallback = null;
        if (success) {
            AccountProvider.getInstance().setUser(user);
            if (callback != null) {
                AgreementProtocol.retryAgree();
                AccountProvider.getInstance().antiAddiction().check(user, false, true, null);
            }
        }
        if (callback != null) {
            // The caller's result keeps the original code and message, but success is worked out
            // again, so a success answer without a valid user arrives as a failure with a null
            // user.
            callback.onResult(new Result<>(result.getCode(), success, result.getMessage(), user));
        }
    }

    /**
     * After a web login: the bind-phone step for the user just logged in.
     */
    public void onLoginFinished() {
        // Taken and cleared first, so the check callback is used at most once, even when nobody is
        // logged in.
        Callback<Void> callback = checkCallback;
        checkCallback = null;
        if (!AccountProvider.getInstance().isLoggedIn()) {
            return;
        }
        // Runs in the provider's current activity; without a check callback, an empty one is
        // passed.
        LoginBindPhone.startBindPhone(AccountProvider.getInstance().getActivity(), callback != null ? callback
                : new Callback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                    }
                });
    }

    public void logout() {
        AccountProvider.getInstance().logout();
    }

    @Override
    public void update(Observable o, Object arg) {
        // notifyObservers does nothing unless setChanged is called first; observers receive the
        // provider's argument unchanged.
        setChanged();
        notifyObservers(arg);
    }
}
