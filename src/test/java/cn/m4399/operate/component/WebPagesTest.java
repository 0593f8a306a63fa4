/*
 * Drives the SDK's web-page surfaces under Robolectric. WebPageActivity.openWithMode and
 * openLandscape either show a CustomSchemeHtmlFragment dialog over the game or start an
 * OperateActivity. HtmlFragment.Builder starts OperateActivity with a chosen fragment class, and
 * NetworkErrorDialog sends its buttons to outside Activities. Each test gets a fresh Started in
 * start and releases it in stop, and every launch is made from started.game. A launched Activity
 * is read back with getNextStartedActivity and built by openPage, so each launch is taken in the
 * order it was made.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.R;
import cn.m4399.operate.extension.index.UserCenterHelper;
import cn.m4399.operate.extension.index.WebPageActivity;
import cn.m4399.operate.support.SdkVersion;
import cn.m4399.operate.support.ui.BaseDialog.DialogConfig;
import cn.m4399.operate.support.ui.HtmlFragment;
import cn.m4399.operate.video.Started;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The custom-scheme web dialog, the network-error dialog and the web pages in
 * OperateActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * Holds the started library for one test, so no test sees another's state.
     */
    private Started started;
    /**
     * Every page is opened from this Activity, and its shadow records the Intents they start.
     */
    private Activity game;

    @Before
    public void start() throws Exception {
        started = new Started();
        game = started.game;
    }

    @After
    public void stop() {
        // JUnit runs this even after a failed assertion, so the next test always begins from a new
        // Started.
        started.stop();
    }

    /** Starts the OperateActivity that game asked for; its page's web view. */
    private WebView openPage(Intent intent, OperateActivity[] host) {
        // Fails at once if the launch went to another Activity, before Robolectric builds anything
        // from the Intent.
        assertEquals(OperateActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the Activity through create, start and resume, so its page has laid out
        // the web view. The Activity goes back through the one-element array because the method
        // returns the view.
        host[0] = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        return host[0].findViewById(R.id.m4399_native_webview);
    }

    @Test
    public void customSchemeDialogLoadsFullScreenAndInterceptsTheScheme() {
        // The page's orientation follows the game's, so it opens as the dialog.
        WebPageActivity.openWithMode(game, "Rules", "https://page.example/rules", "follow_game");
        // getLatestDialog gives the newest dialog shown anywhere, so no other dialog may open
        // between the call above and this read.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomSchemeHtmlFragment && dialog.isShowing());
        // Both window sides are MATCH_PARENT, so the dialog fills the screen rather than wrapping
        // its content.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().height);
        assertEquals("Rules", ((TextView) dialog.findViewById(R.id.m4399_navigation_title)).getText().toString());

        WebView web = dialog.findViewById(R.id.m4399_native_webview);
        assertEquals("https://page.example/rules", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the client took the custom-scheme link and the WebView does not load it;
        // ordinary https links are left to the WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, "m4399://close"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://page.example/next"));

        // The navigation return button dismisses the dialog itself.
        dialog.findViewById(R.id.m4399_nav_return).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void otherOrientationOpensThePageInOperateActivity() {
        // One slot for the Activity that openPage builds, overwritten by each later openPage call.
        OperateActivity[] host = new OperateActivity[1];
        WebPageActivity.openWithMode(game, "Wide", "https://page.example/wide", "horizontal");
        WebView web = openPage(shadowOf(game).getNextStartedActivity(), host);
        assertEquals("https://page.example/wide", shadowOf(web).getLastLoadedUrl());
        // The "horizontal" mode becomes a landscape request on the hosting Activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host[0].getRequestedOrientation());
        // The Activity-hosted page takes the custom scheme just as the dialog does.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "m4399://x"));

        // The marker is taken off the link; portrait like the game gives the dialog again.
        WebPageActivity.openLandscape(game, "Wide", "https://page.example/w?a=1&ori=landscape", "ori");
        web = openPage(shadowOf(game).getNextStartedActivity(), host);
        // Only the parameter named by the last argument is removed: a link ending in
        // ?a=1&ori=landscape loads with ?a=1 left.
        assertEquals("https://page.example/w?a=1", shadowOf(web).getLastLoadedUrl());
        // This link carries no ori parameter, so nothing marks it landscape.
        WebPageActivity.openLandscape(game, "Tall", "https://page.example/t", "ori");
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomSchemeHtmlFragment);
    }

    @Test
    public void translucentAndReceiverPagesShowTheirUrl() {
        // As UrlActionDispatcher opens a plain link.
        HtmlFragment.Builder builder = HtmlFragment.newBuilder();
        // The builder hands this fragment class to the OperateActivity it starts.
        builder.setFragment(TranslucentFragment.class);
        // Even with navigation 0 the title view is filled, as the check on the title below reads
        // it.
        builder.setNavigation(0);
        builder.setTitle("Notice");
        builder.setUrl("https://page.example/notice");
        // This only records the Intent on the game's shadow; openPage below builds the Activity
        // from it.
        builder.start(game, OperateActivity.class);

        OperateActivity[] host = new OperateActivity[1];
        WebView web = openPage(shadowOf(game).getNextStartedActivity(), host);
        assertEquals("https://page.example/notice", shadowOf(web).getLastLoadedUrl());
        assertEquals("Notice", ((TextView) host[0].findViewById(R.id.m4399_navigation_title)).getText().toString());

        // Return finishes the whole hosting Activity, not only the page.
        host[0].findViewById(R.id.m4399_nav_return).performClick();
        assertTrue(host[0].isFinishing());

        // ReceiverFragment closes on the close broadcast.
        builder = HtmlFragment.newBuilder();
        // No title or navigation is set; the page needs only a URL to load.
        builder.setFragment(ReceiverFragment.class);
        builder.setUrl("https://page.example/receiver");
        builder.start(game, OperateActivity.class);
        // host[0] now holds the second OperateActivity in place of the first.
        web = openPage(shadowOf(game).getNextStartedActivity(), host);
        assertEquals("https://page.example/receiver", shadowOf(web).getLastLoadedUrl());
        assertFalse(host[0].isFinishing());
        UserCenterHelper.close(game);
        // The close broadcast is handled on the main looper, so until idle runs it the page is not
        // yet finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host[0].isFinishing());
    }

    @Test
    public void networkErrorButtonsOpenWifiSettingsAndTheHelpPage() {
        // Robolectric's package manager knows no settings app, so one is added with a
        // DEFAULT-category filter for ACTION_WIFI_SETTINGS, which lets that implicit Intent
        // resolve.
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.WifiSettings");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter(Settings.ACTION_WIFI_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(settings, filter);
        // A default DialogConfig is enough; the title comes from the dialog's own string resource.
        NetworkErrorDialog dialog = new NetworkErrorDialog(game, new DialogConfig());
        dialog.show();
        assertEquals(game.getString(R.string.m4399_ope_network_error_dialog_title),
                ((TextView) dialog.findViewById(R.id.m4399_id_tv_dialog_title)).getText().toString());

        dialog.findViewById(R.id.m4399_id_btn_check_network).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());

        // The second button opens the help page as an ACTION_VIEW Intent.
        dialog.findViewById(R.id.m4399_id_btn_enable_permission).performClick();
        Intent help = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // Uri equality compares the whole string, so from=sdk must come before name, and the name
        // must be the current SDK name.
        assertEquals(Uri.parse("https://www.vendor.example/help/abox_guide_common.html").buildUpon()
                .appendQueryParameter("from", "sdk").appendQueryParameter("name", SdkVersion.getName())
                .build(), help.getData());
        // An empty name would still give a matching link above, so it is ruled out here.
        assertNotEquals("", SdkVersion.getName());
        // Neither button dismisses the dialog.
        assertTrue(dialog.isShowing());
    }
}
