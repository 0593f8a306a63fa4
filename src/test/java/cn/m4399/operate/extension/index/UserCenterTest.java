/*
 * Exercises the user-center dialog and the UserCenterJsInterface its page calls as opeNativeApi,
 * with the library started and a user logged in by setUp. The first test goes through the float
 * button and a kick-out. The second builds UserCenterDialog directly and walks the page's calls in
 * turn: placeholder, progress, coupon sync, info getters, authentication, load error, side window,
 * account page, customer service, actions and a login change. Every script the dialog sends to the
 * page is read back as the WebView's last evaluated JavaScript, so each check must come right
 * after the call that caused it.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.R;
import cn.m4399.operate.account.AccountHelper;
import cn.m4399.operate.example.GameActivity;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ui.ActivityLauncher;
import cn.m4399.operate.video.Started;

import static cn.m4399.operate.video.Started.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user center, its side window and its page's native API, from the started library. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    private Started started;
    private Activity game;
    /**
     * The same singleton the library reads, so setUser here is the user the user center sees.
     */
    private final AccountProvider provider = AccountProvider.getInstance();

    @Before
    public void setUp() throws Exception {
        started = new Started();
        game = started.game;
        UserModel user = new UserModel();
        // parse fills the user from JSON; uid and state later appear in the message request and
        // the authentication ticket, and nick appears in api.user().
        user.parse(new JSONObject().put("uid", "u1").put("state", "s1").put("accessToken", "t1").put("nick", "Nick"));
        provider.setUser(user);
    }

    @After
    public void tearDown() {
        started.stop();
    }

    /**
     * Only the latest script is kept, so an earlier one is gone once another is sent.
     */
    private static String lastJs(WebView web) {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test
    public void floatButtonOpensOneUserCenterAndAKickOutClosesIt() {
        // The login in setUp put the button on the game's Activity.
        Button button = (Button) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        button.performClick();
        UserCenterDialog center = (UserCenterDialog) ShadowDialog.getLatestDialog();
        assertTrue(center.isShowing());
        WebView web = center.findViewById(R.id.m4399_native_webview);
        // The user center loads the URL from the provider's config.
        assertEquals(provider.getConfig().userCenter.url, shadowOf(web).getLastLoadedUrl());
        button.performClick();
        // A second tap brings no second dialog.
        assertSame(center, ShadowDialog.getLatestDialog());

        // Kick-out with code 606 and an empty message; the close reaches the dialog through the
        // main looper.
        AccountHelper.kickOut(game, 606, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(center.isShowing());
    }

    @Test
    public void userCenterPushesItsEventsAndServesItsPage() throws Exception {
        String url = provider.getConfig().userCenter.url;
        // cid-1 comes back as the cid field of api.sdk().
        final UserCenterDialog center = new UserCenterDialog(game, url, "cid-1", false, false);
        center.show();
        final WebView web = center.findViewById(R.id.m4399_native_webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The bridge is registered as opeNativeApi, and its methods are called directly, as the
        // page's script would call them.
        UserCenterJsInterface api = (UserCenterJsInterface) shadowOf(web).getJavascriptInterface("opeNativeApi");

        // The page is up: the placeholder goes and the first open is told once.
        api.hidePlaceholder();
        assertEquals(View.GONE, center.findViewById(R.id.m4399_ope_id_placeholder).getVisibility());
        assertEquals("opeApi.onFirstOpenWindow()", lastJs(web));

        // Loaded: the toolbar shows, and the unread latest message lights the red dot.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        // Full progress shows the toolbar and starts the message fetch whose unread latest entry
        // turns on the red dot.
        assertEquals(View.VISIBLE, center.findViewById(R.id.m4399_ope_id_toolbar).getVisibility());
        waitFor(() -> "opeApi.onMSGRedDotVisible()".equals(lastJs(web)));
        // The message request carries the logged-in uid.
        assertEquals("u1", started.server.take("/openapiv2/message-index.html", 1000).params.get("uid"));

        // The coupon states the page syncs are the ones it is told on focus.
        assertEquals("{\"7\":2}", api.sync("{\"7\":2}"));
        // The synced states are sent to the page on focus gain, quoted as a JavaScript string
        // literal with JSONObject.quote.
        center.onWindowFocusChanged(true);
        assertEquals("opeApi.couponRenderStatus(" + JSONObject.quote("{\"7\":2}") + ")", lastJs(web));

        // The page's info.
        assertEquals("Nick", new JSONObject(api.user()).getString("nick"));
        JSONObject gameInfo = new JSONObject(api.game());
        assertEquals(GameActivity.GAME_KEY, gameInfo.getString("key"));
        assertEquals(provider.getConfig().client.clientId, gameInfo.getString("clientId"));
        // union is sent as an empty string rather than left out.
        assertEquals("", gameInfo.getString("union"));
        JSONObject sdk = new JSONObject(api.sdk());
        assertEquals("cid-1", sdk.getString("cid"));
        assertEquals(provider.getDeviceId(), sdk.getString("device"));
        // width is only checked to be positive, since it depends on the test display.
        assertTrue(sdk.getInt("width") > 0);
        // No game box app is installed in this setup, so installed is false.
        assertFalse(new JSONObject(api.gameBox()).getBoolean("installed"));
        assertEquals(android.os.Build.MODEL, new JSONObject(api.device()).getString("model"));

        // The page's authentication comes back to its callback.
        api.authenticate("onAuth");
        // Authentication answers later, calling the named callback with status 200 as its first
        // argument.
        waitFor(() -> lastJs(web).startsWith("onAuth(200,"));
        // The ticket holds the uid and state set in setUp.
        assertTrue(lastJs(web).contains("ticket-u1-s1"));

        // A load error shows the error view; a tap reloads the page.
        center.onLoadError(url, "offline");
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, center.findViewById(R.id.m4399_ope_id_container).getVisibility());
        // Tapping the error view shows the WebView again and hides the error container.
        center.findViewById(R.id.m4399_webview_error_view_container).performClick();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, center.findViewById(R.id.m4399_ope_id_container).getVisibility());

        // The side window opens over it, with its title and its own bridge, and closes.
        api.openNewWindow("{\"title\":\"Detail\",\"url\":\"https://uc.example/detail\",\"showNavigationBar\":true,\"closeVisibility\":true}");
        // The side window is a ViceDialog built from the JSON's title, url and flags.
        ViceDialog vice = (ViceDialog) ShadowDialog.getLatestDialog();
        assertTrue(vice.isShowing());
        assertEquals("Detail", ((TextView) vice.findViewById(R.id.m4399_navigation_title)).getText().toString());
        WebView side = vice.findViewById(R.id.m4399_native_webview);
        assertEquals("https://uc.example/detail", shadowOf(side).getLastLoadedUrl());
        // The side page gets its own UserCenterJsInterface under the same name.
        assertTrue(shadowOf(side).getJavascriptInterface("opeNativeApi") instanceof UserCenterJsInterface);
        shadowOf(side).getWebChromeClient().onProgressChanged(side, 100);
        // Full progress hides the side page's progress indicator.
        assertEquals(View.GONE, vice.findViewById(R.id.m4399_ope_id_iv_cpb).getVisibility());
        api.closeNewWindow();
        // The close is posted, so the looper must run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(vice.isShowing());

        // An account page opens and closes with the user center's close.
        api.bindPhoneClick("Phone", "https://uc.example/phone", true);
        BindPhoneDialog bind = (BindPhoneDialog) ShadowDialog.getLatestDialog();
        assertEquals("Phone", ((TextView) bind.findViewById(R.id.m4399_navigation_title)).getText().toString());
        // UserCenterHelper.close also closes account pages opened from the user center.
        UserCenterHelper.close(game);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bind.isShowing());

        // Customer service and a page action.
        api.serviceClick("{\"serviceUrl\":\"https://cs.example/uc\"}");
        Intent page = shadowOf(game).getNextStartedActivity();
        // Customer service opens through ActivityLauncher with CustomerServiceFragment as the
        // entry fragment.
        assertEquals(CustomerServiceFragment.class.getName(), page.getStringExtra(ActivityLauncher.KEY_ENTRY_FRAGMENT));
        // A copy: URL puts the text after the prefix on the clipboard.
        api.performAction("{\"url\":\"copy:XYZ\"}");
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("XYZ", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A login change reaches the page; hiding closes the user center.
        provider.setUser(new UserModel());
        // The login change reaches the page at once, with no looper idle.
        assertEquals("opeApi.onUserRefresh()", lastJs(web));
        api.hideWindow();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(center.isShowing());
    }
}
