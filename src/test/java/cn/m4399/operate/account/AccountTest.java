/*
 * Drives AccountHelper's account flows end to end under Robolectric. Each test builds a Started
 * bundle (a game activity plus a StubServer) and starts a login, authorize, switch or logout. It
 * then plays the user's part by clicking dialogs and by feeding URLs or JavaScript callbacks into
 * OperateActivity pages. Results are caught in AtomicReference callbacks and checked against the
 * requests the server recorded and the values left in Prefs and AccountProvider. The helpers at
 * the end poll with Started.waitFor for started activities and dialogs, so no step assumes a
 * result is ready at once. setUp and tearDown log out of the shared AccountProvider, so no user
 * carries over from one test to the next.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.R;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.person.OAuthLogin;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.stub.OauthCallbackHandler;
import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.ui.ActivityLauncher;
import cn.m4399.operate.support.ui.HtmlFragment;
import cn.m4399.operate.video.Started;

import static cn.m4399.operate.video.Started.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs from the started library, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Created for each test; its server records the requests the flows send, and tearDown stops
     * it.
     */
    private Started started;
    /**
     * The host activity from Started; every AccountHelper call in these tests is made against it.
     */
    private Activity game;

    @Before
    public void setUp() throws Exception {
        started = new Started();
        game = started.game;
        // AccountProvider is a singleton, so any user an earlier test left behind is cleared
        // before the flow starts.
        AccountProvider.getInstance().logout();
    }

    @After
    public void tearDown() {
        // The logins' anti-addiction checks leave their popups' state in the provider.
        AccountProvider.getInstance().antiAddiction().stop();
        AccountProvider.getInstance().logout();
        // The server stops last, after the provider has been cleared.
        started.stop();
    }

    /** Agreement (disagree, then agree), web login with captcha, bind phone. */
    @Test
    public void loginWithAgreementThroughTheWebPage() throws Exception {
        AtomicReference<Result<UserModel>> heard = new AtomicReference<>();
        // Request code 10 is passed through unchanged; the first dialog shown is the agreement,
        // and its negative button must end the login with code 24.
        AccountHelper.login(game, 10, heard::set);
        click(waitForDialog(null), R.id.m4399_ope_id_btn_negative);
        waitFor(() -> heard.get() != null);
        assertEquals(24, heard.get().getCode());

        // Cleared so that the next waitFor reacts only to the second login's result.
        heard.set(null);
        AtomicReference<Result<Void>> bound = new AtomicReference<>();
        // loginWithAgreement takes a second callback, bound, which later receives the bind-phone
        // outcome.
        AccountHelper.loginWithAgreement(game, 10, heard::set, bound::set);
        click(waitForDialog(null), R.id.m4399_ope_id_btn_positive);
        // Agreeing reports protocol-1 to protocol-agree.html, and the next launch must host
        // LoginWebFragment on LOGIN_PAGE_URL.
        assertEquals("protocol-1", started.server.take("/openapiv2/protocol-agree.html", 5000).params.get("protocol"));
        Intent intent = nextStarted(LoginWebFragment.class);
        assertEquals(UserSession.LOGIN_PAGE_URL, intent.getStringExtra(HtmlFragment.KEY_ENTRY_URL));

        // AlWebPage runs OperateActivity through setup, so the fragment's WebView has already
        // loaded its entry URL.
        AlWebPage page = new AlWebPage(intent);
        assertEquals(UserSession.LOGIN_PAGE_URL, page.web.getLastLoadedUrl());
        // The JavaScript bridge registered as javaWechatLoginSupport reports that no companion app
        // is installed under Robolectric, and gives -1 for an unknown download URL.
        LoginWebFragment.WechatSupport js = (LoginWebFragment.WechatSupport) page.web.getJavascriptInterface("javaWechatLoginSupport");
        assertFalse(js.isGameBoxInstalled() || js.isWechatInstalled());
        assertEquals(-1, js.getUrlStatus("https://download.example/gamecenter.apk"));

        // open returns false for a link that carries sdk_54kf=1, and the next launch is
        // CustomerServiceFragment54 on the same URL with its query removed.
        assertFalse(page.open("https://m.4399api.com/kf.html?sdk_54kf=1"));
        assertEquals("https://m.4399api.com/kf.html", nextStarted(CustomerServiceFragment54.class).getStringExtra(HtmlFragment.KEY_ENTRY_URL));

        // A guarded user: captcha demanded (103), a wrong one (104), then the right one.
        assertTrue(page.open("https://m.4399api.com/openapi/oauth-callback.html?username=guarded&password=secret"));
        // The first captcha dialog answers the 103 demand; 0000 is rejected, so a new captcha
        // dialog must appear, and waitForDialog excludes the first one to find it.
        Dialog captcha = waitForDialog(R.id.m4399_ope_id_et_captcha);
        ((EditText) captcha.findViewById(R.id.m4399_ope_id_et_captcha)).setText("0000");
        click(captcha, R.id.m4399_ope_id_btn_positive);
        Dialog again = waitForDialog(R.id.m4399_ope_id_et_captcha, captcha);
        ((EditText) again.findViewById(R.id.m4399_ope_id_et_captcha)).setText(OauthCallbackHandler.CAPTCHA);
        click(again, R.id.m4399_ope_id_btn_positive);
        waitFor(() -> heard.get() != null);
        assertTrue(heard.get().isSuccess());
        assertEquals("10002", heard.get().getData().uid);
        assertEquals("10002", AccountProvider.getInstance().getUser().uid);
        // A successful login stores its login type under key_login_type and finishes the web page
        // activity.
        assertEquals("4399", Prefs.getString("key_login_type", ""));
        assertTrue(page.activity.isFinishing());
        // After login, an anti-addiction check is posted with the user's uid and scene=login, and
        // its alert dialog must then appear.
        StubServer.Request check = started.server.take("/openapiv2/antiAddiction-check.html", 5000);
        assertEquals("10002", check.params.get("uid"));
        assertEquals("login", check.params.get("scene"));
        waitForDialog(R.id.m4399_ope_id_tv_primary);

        // The user has no phone: the bind page opens; its result 1 answers success.
        Intent bind = nextStarted(LoginBindPhone.BindPhoneFragment.class);
        assertEquals("https://m.4399api.com/bindphone.html?isHideTop=1#/bind", bind.getStringExtra(HtmlFragment.KEY_ENTRY_URL));
        AlWebPage bindPage = new AlWebPage(bind);
        ((LoginBindPhone.BindPhoneFragment) bindPage.web.getJavascriptInterface("bindPhoneCallback")).onResult(1, "bound");
        bindPage.controller.pause().destroy();
        assertTrue(bound.get().isSuccess());
        // A bind URL without a fragment opens as sent.
        LoginBindPhone.parseBindPhoneConfig(new JSONObject("{connects:{event:{type:redirect,url:{type:phone,value:'https://m.4399api.com/bind.html'}}}}"));
        LoginBindPhone.startBindPhone(game, bound::set);
        assertEquals("https://m.4399api.com/bind.html", nextStarted(LoginBindPhone.BindPhoneFragment.class).getStringExtra(HtmlFragment.KEY_ENTRY_URL));

        // A checker status other than 0 (phone bound) answers OK.
        LoginBindPhone.parseBindPhoneConfig(new JSONObject("{connects:{event:{type:redirect,url:{type:phone,value:'u#v'}}}}"));
        AccountProvider.getInstance().setUser(user("tester"));
        bound.set(null);
        LoginBindPhone.startBindPhone(game, bound::set);
        waitFor(() -> bound.get() != null);
        assertTrue(bound.get().isSuccess());
    }

    /** A changed protocol's notice in the login, authorize of a given account, the agree report's retry after it. */
    @Test
    public void protocolNoticeAuthorizeAndAgreeRetry() throws Exception {
        // agreeFailed is a private static flag, read by reflection so the test can see a failed
        // agree report and its later retry.
        Field agreed = AgreementProtocol.class.getDeclaredField("agreeFailed");
        agreed.setAccessible(true);
        // ApiRequest is pointed at port 1 on localhost so the agree report fails and agreeFailed
        // becomes true; the host is then set back to the StubServer.
        System.setProperty(ApiRequest.HOST_PROPERTY, "http://127.0.0.1:1");
        AgreementProtocol.agreeProtocol("protocol-1");
        waitFor(() -> get(agreed));
        System.setProperty(ApiRequest.HOST_PROPERTY, started.server.baseUrl());

        // An older protocol was agreed: the login shows the notice; disagreeing ends the login with code 1.
        Prefs.putString("key_auth_agreement_protocol", "protocol-0");
        // With key_need_agree false, the first-time agreement dialog is skipped, so the only
        // dialog is the notice fetched for protocol-0.
        Prefs.putBoolean("key_need_agree", false);
        AtomicReference<Result<UserModel>> heard = new AtomicReference<>();
        AccountHelper.login(game, 10, heard::set);
        assertEquals("protocol-0", started.take("/openapiv2/protocol-notice.html").params.get("protocol"));
        click(waitForDialog(null), R.id.m4399_ope_id_btn_negative);
        assertEquals(1, heard.get().getCode());
        // No activity may start after disagreeing, because the login stops at the notice.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // Authorize logs in the account given, not the current user; the failed agree report goes again.
        AccountProvider.getInstance().setUser(user("tester"));
        heard.set(null);
        // user("checked") yields uid 10003 and state state-10003, and the oauth request must carry
        // that state rather than tester's.
        AccountHelper.authorize(game, user("checked"), 10, heard::set);
        waitFor(() -> heard.get() != null);
        assertEquals("state-10003", started.server.take("/openapiv2/oauth.html", 5000).params.get("state"));
        assertEquals("10003", heard.get().getData().uid);
        // The earlier failed agree is sent again during this login, after which agreeFailed must
        // clear.
        assertEquals("protocol-1", started.server.take("/openapiv2/protocol-agree.html", 5000).params.get("protocol"));
        waitFor(() -> !get(agreed));
        waitForDialog(R.id.m4399_ope_id_tv_primary);
    }

    /** Account actions, the re-login popup and the OAuth login by state. */
    @Test
    public void accountActionsPopupAndOauth() throws Exception {
        AccountProvider provider = AccountProvider.getInstance();
        // Starting state: a user logged in, a login type stored, the protocol agreed and no
        // agreement needed, so no dialog interrupts the oauth call.
        provider.setUser(user("tester"));
        Prefs.putString("key_login_type", "4399");
        Prefs.putString("key_auth_agreement_protocol", "protocol-1");
        Prefs.putBoolean("key_need_agree", false);
        AtomicReference<Result<OauthModel>> oauth = new AtomicReference<>();
        // OAuthLogin.login sends the stored login type as source to oauth.html and answers with
        // tester's uid, 10001.
        OAuthLogin.login(oauth::set);
        waitFor(() -> oauth.get() != null);
        assertEquals("10001", oauth.get().getData().user.uid);
        assertEquals("4399", started.server.take("/openapiv2/oauth.html", 5000).params.get("source"));

        AtomicReference<Result<UserModel>> heard = new AtomicReference<>();
        // loginAuto sends the stored user's state, state-10001, in its oauth request.
        AccountHelper.loginAuto(game, 10, heard::set);
        waitFor(() -> heard.get() != null);
        assertTrue(heard.get().isSuccess());
        assertEquals("state-10001", started.server.take("/openapiv2/oauth.html", 5000).params.get("state"));
        // The login's anti-addiction check puts its alert up.
        waitForDialog(R.id.m4399_ope_id_tv_primary);

        // logout(true) must clear both the user and the auto-login flag.
        AccountHelper.logout(true);
        assertFalse(provider.isLoggedIn() || LoginPrefs.isAutoLogin());

        // The popup's button logs in again (agreement agreed already: straight to the page).
        LoginPopup.showInterceptDialog(game);
        // Matches on the message view, so a dialog without it, such as the earlier alert, is not
        // taken for the popup.
        Dialog popup = waitForDialog(R.id.m4399_component_tv_message);
        assertEquals("Please log in", ((android.widget.TextView) popup.findViewById(R.id.m4399_component_tv_message)).getText().toString());
        click(popup, R.id.m4399_ope_id_btn_positive);
        nextStarted(LoginWebFragment.class);
        // The user is set to mark the login as done before the test checks that the popup has
        // closed.
        provider.setUser(user("tester"));
        assertFalse(popup.isShowing());

        // Switching opens the login; back on the page without history cancels it (18).
        heard.set(null);
        AccountHelper.switchAccount(game, 22, heard::set);
        AlWebPage page = new AlWebPage(nextStarted(LoginWebFragment.class));
        page.activity.onBackPressed();
        assertEquals(18, heard.get().getCode());
        // The results are reset before the test checks that the cancel left no user behind.
        LoginResults.reset();
        assertFalse(provider.isLoggedIn());

        provider.setUser(user("tester"));
        AccountHelper.setAutoLogin(true);
        // kickOut with code 606 shows its message as a toast once the main looper idles, and drops
        // both the user and auto-login.
        AccountHelper.kickOut(game, 606, "kicked");
        shadowOf(game.getMainLooper()).idle();
        assertEquals("kicked", ShadowToast.getTextOfLatestToast());
        assertFalse(LoginPrefs.isAutoLogin() || provider.isLoggedIn());
        provider.setUser(user("tester"));
        // With code 104 and a Quit button, the dialog's positive button finishes the game and
        // kills the process; ShadowProcess records the kill instead of exiting.
        AccountHelper.handleLoginCode(game, 104, "Logged in elsewhere", new JSONArray("[{name:Quit}]"));
        Dialog quit = waitForDialog(null);
        click(quit, R.id.m4399_ope_id_btn_positive);
        assertTrue(game.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));

    }

    /** The OAuth relay through the game box app, its missing-app result and the broken-state path. */
    @Test
    public void oauthThroughTheGameBox() throws Exception {
        // Registers an activity in the game box package that handles ACTION_OAUTH with the default
        // category, so the login takes the GameBoxFragment relay instead of the web page.
        ComponentName box = new ComponentName(OauthLoginHelper.GAME_BOX, "com.m4399.gamecenter.OauthActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(box);
        IntentFilter filter = new IntentFilter(OauthLoginHelper.ACTION_OAUTH);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(box, filter);
        Prefs.putString("key_auth_agreement_protocol", "protocol-1");
        Prefs.putBoolean("key_need_agree", false);
        AtomicReference<Result<UserModel>> heard = new AtomicReference<>();
        AccountHelper.login(game, 10, heard::set);
        Intent relay = nextStarted(GameBoxFragment.class);
        assertEquals(OauthLoginHelper.ACTION_OAUTH, relay.getStringExtra(UserSession.KEY_ACTION_OAUTH));
        // Running the relay page makes it start the game box activity for a result, with the
        // provider's device id as an extra.
        OperateActivity activity = Robolectric.buildActivity(OperateActivity.class, relay).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(OauthLoginHelper.ACTION_OAUTH, asked.intent.getAction());
        assertEquals(OauthLoginHelper.GAME_BOX, asked.intent.getPackage());
        assertEquals(AccountProvider.getInstance().getDeviceId(), asked.intent.getStringExtra("device_id"));
        // The answer has code 200 and a result object holding uid and state; delivering it with
        // RESULT_OK completes the login and finishes the relay.
        JSONObject answer = new JSONObject().put("code", 200).put("result", new JSONObject().put("uid", "10001").put("state", "state-10001"));
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("result", answer.toString()));
        assertEquals("10001", heard.get().getData().uid);
        assertTrue(activity.isFinishing());

        heard.set(null);
        AccountHelper.login(game, 10, heard::set);
        // The action extra is replaced with one no activity handles, so the relay answers
        // CODE_NO_GAME_BOX.
        Intent other = nextStarted(GameBoxFragment.class).putExtra(UserSession.KEY_ACTION_OAUTH, "com.example.NO_SUCH_ACTION");
        Robolectric.buildActivity(OperateActivity.class, other).setup();
        assertEquals(OauthLoginHelper.CODE_NO_GAME_BOX, heard.get().getCode());

        // Broken state: without the game's options the page sets the library up again and answers 5.
        AccountHelper.login(game, 10, heard::set);
        Intent broken = nextStarted(GameBoxFragment.class);
        // Releasing AppContext removes the config before the page is built; the page must restore
        // it, which the last assert checks.
        AppContext.getInstance().release();
        Robolectric.buildActivity(OperateActivity.class, broken).setup();
        assertEquals(5, heard.get().getCode());
        assertTrue(AppContext.getInstance().getConfig() != null);
    }

    /** A page of OperateActivity started from intent, and its web view. */
    private static class AlWebPage {
        final ActivityController<OperateActivity> controller;
        final OperateActivity activity;
        final android.webkit.WebView view;
        final ShadowWebView web;

        AlWebPage(Intent intent) {
            controller = Robolectric.buildActivity(OperateActivity.class, intent).setup();
            activity = controller.get();
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
            view = fragment.requireView().findViewById(R.id.m4399_native_webview);
            web = shadowOf(view);
        }

        /** The page navigates to url; true when the library took it. */
        boolean open(String url) {
            // Calls the page's WebViewClient directly, the same hook a real navigation would pass
            // through.
            return web.getWebViewClient().shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Waits for any launch, pops it and asserts that its entry fragment extra names the given
     * class; because it pops, each call consumes exactly one launch.
     */
    private static Intent nextStarted(Class<?> fragment) throws InterruptedException {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(fragment.getName(), intent.getStringExtra(ActivityLauncher.KEY_ENTRY_FRAGMENT));
        return intent;
    }

    /** The latest showing dialog (having the view viewId, if given) other than before. */
    private static Dialog waitForDialog(Integer viewId, Dialog... before) throws InterruptedException {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // before[0], when given, excludes a dialog that is still showing from an earlier step,
            // such as the first captcha dialog when waiting for the second.
            return dialog != null && dialog.isShowing() && (before.length == 0 || dialog != before[0])
                    && (viewId == null || dialog.findViewById(viewId) != null);
        });
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling the dialog's main looper runs the work the click posted before the caller
        // asserts.
        shadowOf(dialog.getContext().getMainLooper()).idle();
    }

    /**
     * Takes the uid from element 0 of OauthCallbackHandler.USERS for the name and builds the state
     * as "state-" plus the uid; for example, tester gives 10001 and state-10001.
     */
    private static UserModel user(String name) {
        UserModel user = new UserModel();
        user.uid = (String) OauthCallbackHandler.USERS.get(name)[0];
        user.state = "state-" + user.uid;
        return user;
    }

    /**
     * Reads a static boolean; IllegalAccessException is rethrown as IllegalStateException so
     * callers such as the waitFor lambdas need not declare it.
     */
    private static boolean get(Field field) {
        try {
            return field.getBoolean(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
