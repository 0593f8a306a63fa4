/*
 * Exercises the one-key carrier logins and related parts under Robolectric. Each test builds a
 * Started game and StubServer, sets the SIM operator through the TelephonyManager shadow, and then
 * drives WoLoginSdk, TianyiLoginManager, QuickLoginLabels, PrivacyDialog, XmlParser or the log
 * upload directly. Carrier answers are supplied with answerWith on the UniAccountHelper and CtAuth
 * singletons. ClientConfig fields are written by reflection through config. Outcomes collect in
 * two shared sinks, statuses for StatusCallback codes and heard for the LoginListener result, and
 * are checked against the requests the server recorded.
 */
package cn.m4399.operate.account.login;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unicom.xiaowo.account.shield.UniAccountHelper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import cn.com.chinatelecom.account.a.b_2;
import cn.com.chinatelecom.account.a.c;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.m4399.operate.CmLoginHelper;
import cn.m4399.operate.FileVerifier;
import cn.m4399.operate.LoginListener;
import cn.m4399.operate.LoginParams;
import cn.m4399.operate.LoginUiConfig;
import cn.m4399.operate.PrivacyProtocols;
import cn.m4399.operate.R;
import cn.m4399.operate.StatusCallback;
import cn.m4399.operate.TianyiLoginManager;
import cn.m4399.operate.account.AccountHelper;
import cn.m4399.operate.account.LoginWebFragment;
import cn.m4399.operate.account.login.core.LoginManager;
import cn.m4399.operate.account.onekey.wo.WoLoginActivity;
import cn.m4399.operate.account.onekey.wo.WoLoginSdk;
import cn.m4399.operate.account.xml.XmlHandler;
import cn.m4399.operate.account.xml.XmlParser;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.ui.ActivityLauncher;
import cn.m4399.operate.video.Started;

import static cn.m4399.operate.video.Started.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** One-key carrier login and the telecom log upload, from the started library. */
@RunWith(RobolectricTestRunner.class)
public class OneKeyLoginTest {
    /**
     * Written into ClientConfig as the login api; the server's request is then taken by
     * LOGIN_PATH, the path part of this URL.
     */
    private static final String LOGIN_URL = "https://login.example/user/sdk/android/v1.0/oneKey-login.html";
    private static final String LOGIN_PATH = "/user/sdk/android/v1.0/oneKey-login.html";
    /**
     * A successful pre-login answer; accessCode is checked in the WoLoginSdk request, authCode in
     * the TianyiLoginManager request and mobile on the login page.
     */
    private static final String PRE_LOGIN_OK =
            "{\"resultCode\":0,\"resultMsg\":\"ok\",\"resultData\":{\"accessCode\":\"ac-1\",\"authCode\":\"au-1\",\"mobile\":\"138****0000\"}}";
    private Started started;
    private Activity game;
    /**
     * Keeps every status code in order, so the tests compare the whole list at once.
     */
    private final List<Long> statuses = new ArrayList<>();
    /**
     * Holds only the latest login result, so each step resets it or overwrites it.
     */
    private final AtomicReference<Result<UserModel>> heard = new AtomicReference<>();
    private final StatusCallback status = new StatusCallback() {
        @Override
        public void onStatus(long code, String message) {
            statuses.add(code);
        }
    };
    private final LoginListener listener = new LoginListener() {
        @Override
        public void onResult(Result<UserModel> result) {
            heard.set(result);
        }
    };

    @Before
    public void setUp() throws Exception {
        started = new Started();
        game = started.game;
        AccountProvider.getInstance().logout();
    }

    @After
    public void tearDown() {
        started.stop();
    }

    /** The login asks the client config first, whose DES key and IV are blank in the code:
     * "config missing" (180) is reported and the web login page opens as before. */
    @Test
    public void loginAsksConfigThenOpensWebPage() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(game).edit()
                .putString("demo_key_server_env", "https://api.example").commit();
        AccountHelper.login(game, 10, heard::set);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Pressing the positive button of the first dialog lets the login go on to the config
        // request.
        ShadowDialog.getLatestDialog().findViewById(R.id.m4399_ope_id_btn_positive).performClick();

        StubServer.Request request = started.take("/user/sdk/android/v1.0/oneKey-config.html");
        String clientId = AccountProvider.getInstance().getConfig().client.clientId;
        assertEquals(clientId, request.params.get("clientId"));
        assertEquals(game.getPackageName(), request.params.get("packageName"));
        // sign is FileVerifier.hash of the clientId joined directly to the package name.
        assertEquals(FileVerifier.hash(clientId + game.getPackageName()), request.params.get("sign"));
        assertEquals("false", request.params.get("reset"));
        StubServer.Request report;
        // Other tracking reports can arrive first, so reports are taken until one has action
        // get_config.
        do {
            report = started.take("/8010/o.jpg");
        } while (!"get_config".equals(report.params.get("action")));
        assertEquals("180", report.params.get("code"));
        // No result is delivered; the flow falls back to a LoginWebFragment launch and heard stays
        // null.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals(LoginWebFragment.class.getName(),
                shadowOf(game).getNextStartedActivity().getStringExtra(ActivityLauncher.KEY_ENTRY_FRAGMENT));
        assertNull(heard.get());
    }

    /** The SIM operator gives the carrier, its names and codes, and the provider of a value. */
    @Test
    public void carrierFromSimAndProviderFromValue() {
        // Sets the shadow's operator code: 46011 gives Telecom with name tianyi, 46001 gives
        // Unicom, and an empty operator gives Other with name unknown.
        sim("46011");
        assertSame(CarrierType.Telecom, CarrierType.getCurrent());
        assertEquals("tianyi", CarrierType.getCarrierName());
        sim("46001");
        assertSame(CarrierType.Unicom, CarrierType.getCurrent());
        assertEquals("", CarrierType.getCarrierName()); // the alias is blank in the code
        sim("");
        assertSame(CarrierType.Other, CarrierType.getCurrent());
        assertEquals("unknown", CarrierType.getCarrierName());
        // getCarrierCode maps a given operator code rather than the SIM's: 46005 gives tianyi and
        // 31000 gives unknown.
        assertEquals("tianyi", CarrierType.getCarrierCode("46005"));
        assertEquals("unknown", CarrierType.getCarrierCode("31000"));

        // createLoginHelper builds a helper for the given name for each carrier, and returns null
        // for Other.
        assertTrue(CarrierType.Unicom.createLoginHelper("WoUnicom") instanceof WoLoginSdk);
        assertEquals("CtTelecom", CarrierType.Telecom.createLoginHelper("CtTelecom").getName());
        assertTrue(CarrierType.Mobile.createLoginHelper("CmMobile") instanceof CmLoginHelper);
        assertNull(CarrierType.Other.createLoginHelper("WoUnicom"));
        assertEquals("", new ClientConfig().getCarrierValue("telecom"));
    }

    /** The extra login labels, and the privacy dialog (cancel, confirm, links). */
    @Test
    public void labelsAndPrivacyDialog() throws Exception {
        QuickLoginLabels labels = new QuickLoginLabels();
        AtomicReference<Result<QuickLoginLabels.LabelConfig>> got = new AtomicReference<>();
        // fetchLabels answers with the server's label config and also reports the device to
        // oauth-oneKeyEnter.html.
        labels.fetchLabels(got::set);
        waitFor(() -> got.get() != null);
        assertTrue(got.get().isSuccess());
        assertEquals("账号登录", got.get().getData().leftName);
        assertEquals("https://login.example/phone.html", got.get().getData().rightUrl);
        assertFalse(labels.isAgreementChecked()); // logged-out user: no state
        assertEquals(1, labels.getPrivacies().length());
        StubServer.Request request = started.server.take("/openapiv2/oauth-oneKeyEnter.html", 5000);
        assertEquals(AccountProvider.getInstance().getDevice(), request.params.get("device"));

        // A minimal page that holds only the two label views, whose ids are looked up by name
        // through ResourceUtils.id.
        LinearLayout page = new LinearLayout(game);
        TextView left = new TextView(game);
        left.setId(ResourceUtils.id("m4399_ope_extra_login_left"));
        page.addView(left);
        TextView right = new TextView(game);
        right.setId(ResourceUtils.id("m4399_ope_extra_login_right"));
        page.addView(right);
        game.setContentView(page);
        try {
            labels.applyLabels(game);
            fail("the divider's id is blank in the code");
        } catch (NullPointerException expected) {
            assertEquals("手机登录", right.getText().toString());
        }

        // Records link clicks and confirm in order, so index 0 is the clicked protocol and index 1
        // is confirm.
        final List<Object> actions = new ArrayList<>();
        LoginUiConfig ui = new LoginUiConfig();
        ui.getProtocols().add(new PrivacyProtocols.Protocol("用户协议", "https://login.example/agreement.html"));
        PrivacyDialog dialog = privacyDialog(ui, actions);
        dialog.show();
        // Cancel dismisses the dialog without calling either override.
        dialog.findViewById(R.id.ct_account_dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(actions.isEmpty());
        // A new dialog is built because the first one has been dismissed.
        dialog = privacyDialog(ui, actions);
        dialog.show();
        TextView privacy = dialog.findViewById(R.id.ct_account_dialog_privacy);
        ((Spanned) privacy.getText()).getSpans(0, privacy.length(), ClickableSpan.class)[0].onClick(privacy);
        assertSame(ui.getProtocols().get(0), actions.get(0));
        dialog.findViewById(R.id.ct_account_dialog_confirm).performClick();
        assertEquals("confirm", actions.get(1));
        assertFalse(dialog.isShowing());
    }

    /** Unicom: init and pre-login without a SIM, then the login page and the login request. */
    @Test
    public void unicomLoginPage() throws Exception {
        sim("46001");
        WoLoginSdk sdk = new WoLoginSdk();
        sdk.preLogin(status);
        sdk.init(new ClientConfig(), status);
        // Without carrier answers, preLogin reports 80103 and init reports 180, in that order; a
        // login with an empty config then answers -1.
        assertEquals(Arrays.asList(80103L, 180L), statuses);
        LoginManager.getInstance().setProvider(sdk, listener);
        sdk.login(game, new ClientConfig(), null, listener, null);
        assertEquals(-1, heard.get().getCode());

        // The carrier answers (the test gives the pre-login), and a config as the server would
        // give it once decrypted (the DES key is blank in the code, so the test fills it in).
        UniAccountHelper.getInstance().answerWith(PRE_LOGIN_OK, PRE_LOGIN_OK);
        // Name and value pairs: woKey=wo-app, woSecret=wo-secret, woApi=LOGIN_URL.
        ClientConfig config = config("woKey", "wo-app", "woSecret", "wo-secret", "woApi", LOGIN_URL);
        LoginParams params = new LoginParams();
        params.put("from", "test");
        // The params entries travel as extra request fields, checked below as from=test.
        sdk.login(game, config, null, listener, params);
        WoLoginActivity page = openPage();
        assertEquals("138****0000", ((TextView) page.findViewById(R.id.ct_account_insensitive_phone)).getText().toString());
        page.findViewById(R.id.ct_account_login_btn).performClick();
        // The login button shows a dialog whose confirm must be pressed before the login request
        // goes out.
        ShadowDialog.getLatestDialog().findViewById(R.id.ct_account_dialog_confirm).performClick();
        waitFor(() -> heard.get().isSuccess());
        StubServer.Request request = started.server.take(LOGIN_PATH, 5000);
        assertEquals("ac-1", request.params.get("accessToken"));
        assertEquals("test", request.params.get("from"));
        // The expected uid is the access code's String.hashCode cast to long before Math.abs, so
        // Integer.MIN_VALUE cannot stay negative.
        assertEquals(heard.get().getData().uid, String.valueOf(Math.abs((long) "ac-1".hashCode())));
        assertTrue(page.isFinishing());

        // The refreshed pre-login holds: other login way (80201), then back (80200).
        sdk.login(game, config, null, listener, null);
        openPage().findViewById(R.id.ct_account_other_login_way).performClick();
        assertEquals(80201, heard.get().getCode());
        // One more pre-login answer is supplied before the third login.
        UniAccountHelper.getInstance().answerWith(PRE_LOGIN_OK);
        sdk.login(game, config, null, listener, null);
        openPage().onBackPressed();
        assertEquals(80200, heard.get().getCode());
    }

    /** Telecom: init and pre-login without a SIM, then the auth answer and the login request. */
    @Test
    public void telecomLogin() throws Exception {
        sim("46003");
        TianyiLoginManager ct = new TianyiLoginManager("CtTelecom");
        ct.preLogin(status);
        ct.init(new ClientConfig(), status);
        // Same order as Unicom: 80103 from preLogin, then 180 from init.
        assertEquals(Arrays.asList(80103L, 180L), statuses);
        LoginManager.getInstance().setProvider(ct, listener);
        ct.login(game, new ClientConfig(), new LoginUiConfig(), listener, null);
        assertEquals(-1, heard.get().getCode());

        ClientConfig config = config("ctKey", "ct-app", "ctSecret", "ct-secret", "ctApi", LOGIN_URL);
        // CtAuth supplies both the pre-login and the auth answer; the login request must carry
        // authCode au-1 and service tianyi.
        CtAuth.getInstance().answerWith(PRE_LOGIN_OK, PRE_LOGIN_OK);
        ct.login(game, config, new LoginUiConfig(), listener, null);
        waitFor(() -> heard.get().isSuccess());
        StubServer.Request request = started.server.take(LOGIN_PATH, 5000);
        assertEquals("au-1", request.params.get("authCode"));
        assertEquals("tianyi", request.params.get("service"));

        heard.set(null);
        // loginByUsername sends the name as the username field to the same login path.
        ct.loginByUsername("will");
        waitFor(() -> heard.get() != null && heard.get().isSuccess());
        assertEquals("will", started.server.take(LOGIN_PATH, 5000).params.get("username"));

        // The auth page opens again: its page hook replaces the earlier one.
        Field hooks = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        hooks.setAccessible(true);
        int registered = ((List<?>) hooks.get(game.getApplication())).size();
        CtAuth.getInstance().answerWith(PRE_LOGIN_OK, "{\"resultCode\":80200,\"resultMsg\":\"cancel\"}");
        ct.login(game, config, new LoginUiConfig(), listener, null);
        // The second answer's resultCode, 80200, comes back as the login result code, and the
        // callback count must be unchanged.
        assertEquals(80200, heard.get().getCode());
        assertEquals(registered, ((List<?>) hooks.get(game.getApplication())).size());
    }

    /** The XML walk: the attribute name is blank in the code, so no handler is asked. */
    @Test
    public void xmlWalkMatchesNoAttribute() {
        final List<Integer> asked = new ArrayList<>();
        // accepts records every resource id it is asked about; the walk of m4399_ope_file_paths
        // must ask about none.
        new XmlParser().parse(R.xml.m4399_ope_file_paths, new XmlHandler() {
            @Override
            public boolean accepts(int resId) {
                asked.add(resId);
                return true;
            }

            @Override
            public void handle(android.content.res.XmlResourceParser parser) {
            }
        });
        assertTrue(asked.isEmpty());
    }

    /** The log upload: OFF sends nothing, a failed post caches the logs, the next sends both. */
    @Test
    public void telecomLogUpload() throws Exception {
        final Context context = AppContext.getContext();
        c.a(context, "OFF");
        c.a(context, Arrays.asList("{\"event\":\"off\"}"));
        // take with 300 ms returns null when nothing arrives, so OFF is checked by the absence of
        // any upload.
        assertNull(started.server.take("/log/upload", 300));

        c.a(context, "ALL");
        System.setProperty(ApiRequest.HOST_PROPERTY, "http://127.0.0.1:9"); // nothing listens
        c.a(context, Arrays.asList("{\"event\":\"first\"}"));
        // The test waits until b_2.a(context) is no longer empty after the failed post.
        waitFor(() -> !b_2.a(context).isEmpty());

        System.setProperty(ApiRequest.HOST_PROPERTY, started.server.baseUrl());
        c.a(context, Arrays.asList("{\"event\":\"second\"}"));
        // The upload body arrives as the only key of the parsed params; it is a JSON array with
        // the cached entry first and the new entry second.
        JSONArray sent = new JSONArray(started.server.take("/log/upload", 5000).params.keySet().iterator().next());
        assertEquals("first", sent.getJSONObject(0).getString("event"));
        assertEquals("second", sent.getJSONObject(1).getString("event"));
        // The test then waits until b_2.a(context) is empty again.
        waitFor(() -> b_2.a(context).isEmpty());

        // ERROR keeps only logs whose error field (its JSON name is blank in the code) is set.
        c.a(context, "ERROR");
        c.a(context, Arrays.asList("{\"event\":\"plain\"}"));
        // Again, the absence of an upload within 300 ms is the check.
        assertNull(started.server.take("/log/upload", 300));
    }

    /**
     * Pops the activity the game started, asserts that it is WoLoginActivity and runs it through
     * setup.
     */
    private WoLoginActivity openPage() {
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(WoLoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WoLoginActivity.class, intent).setup().get();
    }

    private PrivacyDialog privacyDialog(LoginUiConfig ui, final List<Object> actions) {
        // The overrides record into actions, so the test sees which hook ran.
        return new PrivacyDialog(game, ui) {
            @Override
            public void onPrivacyLinkClick(Activity activity, PrivacyProtocols.Protocol link) {
                actions.add(link);
            }

            @Override
            public void onConfirm() {
                actions.add("confirm");
            }
        };
    }

    private static void sim(String operator) {
        TelephonyManager tm = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Changes only the SIM operator on the TelephonyManager shadow, and CarrierType.getCurrent
        // follows it in the tests above.
        shadowOf(tm).setSimOperator(operator);
    }

    private static ClientConfig config(String... fields) throws Exception {
        ClientConfig config = new ClientConfig();
        // fields alternate name and value; an odd count throws ArrayIndexOutOfBoundsException, and
        // a name that is not a declared ClientConfig field throws NoSuchFieldException.
        for (int i = 0; i < fields.length; i += 2) {
            Field field = ClientConfig.class.getDeclaredField(fields[i]);
            field.setAccessible(true);
            field.set(config, fields[i + 1]);
        }
        return config;
    }
}
