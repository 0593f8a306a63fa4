/*
 * One provider object holds the game's Activity, a device id kept in preferences, the current user
 * with its observers, and the config fetched at start. start must run first: it clears
 * initialized, fetches the config with the game key and device id, then runs ActivationChecks on
 * the config's features, and only their success sets initialized. setUser and logout replace the
 * user and notify observers through a private Observable, and setUser also shows the float button
 * once the provider is initialized. Many getters are aliases for the same field.
 */
package cn.m4399.operate.provider;

import android.app.Activity;

import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import cn.m4399.operate.ActivationChecks;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.account.UserSession;
import cn.m4399.operate.aga.anti.AntiAddiction;
import cn.m4399.operate.comment.CommentManager;
import cn.m4399.operate.coupon.CouponStore;
import cn.m4399.operate.extension.person.OAuthLogin;
import cn.m4399.operate.stat.behavior.BehaviorRecorder;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.SdkVersion;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.track.page.PageTracker;

/**
 * The library's provider, started from the game's Activity after Setup.init: it holds that
 * Activity, the device id, the current user (observers hear each change) and the server-given
 * config loaded at start.
 */
public class AccountProvider {
    /** The library's folder under the app's files dir. */
    public static final String ROOT_DIR = "operate";
    /**
     * Computed once, when the class loads.
     */
    public static final String versionName = SdkVersion.versionName();

    private static final String CONFIG_URL = "https://m.openapi.example/openapiv2/config-index.html";
    /**
     * Created eagerly, so both getInstance and instance always return this one object.
     */
    private static final AccountProvider INSTANCE = new AccountProvider();

    private final UserObservable users = new UserObservable();
    private Activity activity;
    private String deviceId;
    /**
     * Starts as an empty, invalid model, so getUser never returns null before any login.
     */
    private UserModel user = new UserModel();
    private ProviderConfig config;
    /**
     * False until the activation checks pass; each start sets it back to false.
     */
    private boolean initialized;
    /**
     * Null until start, so hasFloatButton is false before the first start.
     */
    private FloatButton floatButton;
    private final AntiAddiction antiAddiction = new AntiAddiction();
    private final PageTracker pageTracker = new PageTracker();
    private final BehaviorRecorder behaviorRecorder = new BehaviorRecorder();
    /** The comment prompt's scheduler, and the answer its game-center page waits for. */
    public final CommentManager commentManager = new CommentManager();
    public Callback<Void> commentCallback;
    private final CouponStore couponStore = new CouponStore();

    public static AccountProvider getInstance() {
        return INSTANCE;
    }

    public static AccountProvider instance() {
        return INSTANCE;
    }

    public static int getVersionCode() {
        return SdkVersion.versionCode();
    }

    /**
     * Keeps the game's Activity, loads the config for the game key given to Setup.init and runs
     * the activation checks it turns on; the provider is initialized once they have passed.
     */
    public void start(Activity activity, final Callback<ProviderConfig> callback) {
        this.activity = activity;
        // A second start makes the provider uninitialized again until its own checks pass.
        initialized = false;
        // Each start makes a new button that has not been shown yet.
        floatButton = new FloatButton();
        deviceId = Prefs.getString("key_device_id", "");
        // On first run the stored id is empty, so a random UUID is made and saved, and later
        // starts reuse it.
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            Prefs.putString("key_device_id", deviceId);
        }
        ApiRequest request = ApiRequest.get();
        request.url(CONFIG_URL);
        request.param("game_key", AppContext.getOptions().getGameKey());
        request.param("device", deviceId);
        request.execute(ProviderConfig.class, new Callback<ProviderConfig>() {
            @Override
            public void onResult(final Result<ProviderConfig> result) {
                // A failed fetch goes to the caller unchanged; config keeps its earlier value and
                // initialized stays false.
                if (!result.isSuccess()) {
                    callback.onResult(result);
                    return;
                }
                // Config is set before the checks run, so getConfig returns it even when the
                // checks fail.
                config = result.data();
                // Reads the activity field when the answer arrives, so a start called in between
                // changes which Activity the checks use.
                ActivationChecks.run(AccountProvider.this.activity, config.features, new Callback<Void>() {
                    @Override
                    public void onResult(Result<Void> checked) {
                        initialized = checked.isSuccess();
                        // On success the caller gets the config result; on failure it gets a
                        // result built from the checks' outcome with null data.
                        callback.onResult(initialized ? result : new Result<ProviderConfig>(checked, null));
                    }
                });
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public FloatButton getFloatButton() {
        return floatButton;
    }

    public boolean hasFloatButton() {
        return floatButton != null;
    }

    public Activity getActivity() {
        return activity;
    }

    public Activity currentActivity() {
        return activity;
    }

    public Activity getCurrentActivity() {
        return activity;
    }

    public Activity context() {
        return activity;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDevice() {
        return deviceId;
    }

    public String deviceId() {
        return deviceId;
    }

    public String device() {
        return deviceId;
    }

    public String getDeviceInfo() {
        return deviceId;
    }

    /** The device id doubles as udid. */
    public String getUdid() {
        return deviceId;
    }

    public String udid() {
        return deviceId;
    }

    public ProviderConfig getConfig() {
        return config;
    }

    public ProviderConfig config() {
        return config;
    }

    public ProviderConfig getAccountInfo() {
        return config;
    }

    /** The current user; a logged-out user is an invalid model, never null. */
    public UserModel getUser() {
        return user;
    }

    public UserModel currentUser() {
        return user;
    }

    public UserModel user() {
        return user;
    }

    public UserModel getCurrentUser() {
        return user;
    }

    public boolean isLoggedIn() {
        return user.isValid();
    }

    public void logout() {
        // A fresh empty model makes isLoggedIn false, and observers receive that model.
        user = new UserModel();
        users.changed(user);
    }

    /** The user a login gave; observers hear it. Once started, a login shows the float button. */
    public void setUser(UserModel user) {
        this.user = user;
        users.changed(user);
        // Before start has succeeded, a login only notifies observers; the button does not show
        // until a later setUser.
        if (initialized && user.isValid()) {
            // show returns at once when the button already exists, so repeated logins add only one
            // button.
            floatButton.show(activity);
        }
    }

    /**
     * Asks for the current user again (oauth by its state); the login session takes the answer,
     * and the callback hears it with the user then current.
     */
    public void refreshUser(final Callback<UserModel> callback) {
        OAuthLogin.login(new Callback<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> result) {
                UserSession.get().dispatch(result);
                // user is read after dispatch, so the callback gets whatever user the provider
                // holds at that moment, with the oauth result's status.
                callback.onResult(new Result<>(result, user));
            }
        });
    }

    /** The anti-addiction checks and popups. */
    public AntiAddiction antiAddiction() {
        return antiAddiction;
    }

    /** The login's part after a user refresh: the anti-addiction check of that user. */
    public AntiAddiction getLoginFlow() {
        return antiAddiction;
    }

    /** The pages (face verification) open now. */
    public PageTracker tracker() {
        return pageTracker;
    }

    /** The coupon states the user-center pages sync. */
    public CouponStore couponStore() {
        return couponStore;
    }

    /** The user's touches per scene. */
    public BehaviorRecorder getTracker() {
        return behaviorRecorder;
    }

    /** Observers get the new UserModel on each change. */
    public void registerObserver(Observer observer) {
        users.addObserver(observer);
    }

    public void unregisterObserver(Observer observer) {
        users.deleteObserver(observer);
    }

    public void subscribe(Observer observer) {
        users.addObserver(observer);
    }

    public void unsubscribe(Observer observer) {
        users.deleteObserver(observer);
    }

    /**
     * setChanged must come before notifyObservers, because Observable skips the notification when
     * the changed flag is not set.
     */
    private static class UserObservable extends Observable {
        void changed(UserModel user) {
            setChanged();
            notifyObservers(user);
        }
    }
}
