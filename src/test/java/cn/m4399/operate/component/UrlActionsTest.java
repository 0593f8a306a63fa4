/*
 * Feeds action strings to UrlActionDispatcher and opens the customer-service pages through
 * CustomerServiceLauncher. Each action either acts at once, as copy does, or starts an activity
 * from the game activity. nextPage pops that Intent and checks that it targets OperateActivity
 * with the expected fragment. Stub-server requests on the stats path show which report each
 * customer-service page sent.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.R;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ui.ActivityLauncher;
import cn.m4399.operate.support.ui.HtmlFragment;
import cn.m4399.operate.video.Started;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The URL actions and the customer-service pages, from the started library. */
@RunWith(RobolectricTestRunner.class)
public class UrlActionsTest {
    /**
     * Stats reports are posted here; the action parameter tells which report was sent.
     */
    private static final String STATS = "/8010/o.jpg";
    private Started started;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        started = new Started();
        game = started.game;
    }

    @After
    public void tearDown() {
        started.stop();
    }

    /** The page game asked OperateActivity for: its fragment class and its arguments. */
    private Intent nextPage(Class<?> fragment) {
        // Each call consumes one recorded start, so the checks below run in the same order as the
        // actions.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(fragment.getName(), intent.getStringExtra(ActivityLauncher.KEY_ENTRY_FRAGMENT));
        return intent;
    }

    @Test
    public void urlActionsCopyOpenPagesAndTheGameCenter() {
        // The second argument is null in every call here.
        UrlActionDispatcher.handleJump(game, null, "copy:ABC-123");
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts the text after the prefix on the clipboard and shows the copy-success
        // toast.
        assertEquals("ABC-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(game.getString(R.string.m4399_ope_auth_copy_success), ShadowToast.getTextOfLatestToast());

        UrlActionDispatcher.handleJump(game, null, "jump-to-feedback-fullscreen");
        Intent page = nextPage(TranslucentFragment.class);
        // The feedback page's entry URL carries the provider's udid as a query parameter.
        Uri feedback = Uri.parse(page.getStringExtra(HtmlFragment.KEY_ENTRY_URL));
        assertEquals("my.portal.example", feedback.getHost());
        assertEquals(AccountProvider.getInstance().getUdid(), feedback.getQueryParameter("udid"));
        // The getIntExtra default of 0 means a missing navigation extra would fail this check.
        assertEquals(1, page.getIntExtra(HtmlFragment.KEY_NAVIGATION, 0));

        // The text after "&title=" becomes the page title and is removed from the link.
        UrlActionDispatcher.handleJump(game, null, "jump-to-server:https://cs.example/a&title=Help");
        page = nextPage(CustomerServiceFragment.class);
        assertEquals("https://cs.example/a", page.getStringExtra(HtmlFragment.KEY_ENTRY_URL));
        assertEquals("Help", page.getStringExtra(HtmlFragment.KEY_FRAGMENT_TITLE));
        // This variant has no title marker, so its title comes from the string resource.
        UrlActionDispatcher.handleJump(game, null, "jump-to-54-server:https://cs.example/b");
        assertEquals(game.getString(R.string.m4399_ope_index_customer_service_web_title),
                nextPage(CustomerServiceFragment54.class).getStringExtra(HtmlFragment.KEY_FRAGMENT_TITLE));

        // Without the game center app nothing opens; with it, its router gets the page.
        UrlActionDispatcher.handleJump(game, null, "jump-to-gift");
        // Nothing resolves the game-center router yet, so no activity is started.
        assertNull(shadowOf(game).getNextStartedActivity());
        // Registers an activity for the router action; the filter also needs CATEGORY_DEFAULT,
        // because implicit startActivity calls add that category when resolving.
        ComponentName router = new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.Router");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(router);
        IntentFilter filter = new IntentFilter("com.m4399.gamecenter.action.ROUTER");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(router, filter);
        UrlActionDispatcher.handleJump(game, null, "jump-to-gift");
        Intent box = shadowOf(game).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.ROUTER", box.getAction());
        assertEquals("com.m4399.gamecenter", box.getPackage());
        // The router receives the route name, the configured game id and the gift box id.
        assertEquals("gift", box.getStringExtra("routerUrl"));
        assertEquals(AccountProvider.getInstance().getConfig().game.id, box.getStringExtra("game_id"));
        assertEquals(AccountProvider.getInstance().getConfig().gameBox.giftBoxId, box.getIntExtra("gift_box_id", 0));
        // Tool id, name and title are all parsed from the one action string; the id arrives as the
        // int 7.
        UrlActionDispatcher.handleJump(game, null, "jump-to-game-box-tool:calc&game-box-tool-id=7&game-box-tool-title=Calc");
        box = shadowOf(game).getNextStartedActivity();
        assertEquals(7, box.getIntExtra("tool_id", 0));
        assertEquals("calc", box.getStringExtra("tool_name"));
        assertEquals("Calc", box.getStringExtra("tool_title"));

        // The real-name page in landscape; the markers leave the link.
        UrlActionDispatcher.handleJump(game, null,
                "jump-to-auth-H5:https://auth.example/id&bindIdCardFragmentOrientation=landscape&jump-to-auth-H5-title=ID");
        // The orientation and title markers are removed from the entry URL.
        page = nextPage(BindIdCardFragment.class);
        assertEquals("https://auth.example/id", page.getStringExtra(HtmlFragment.KEY_ENTRY_URL));
        assertEquals("ID", page.getStringExtra(HtmlFragment.KEY_FRAGMENT_TITLE));
        // The host reads the orientation marker and requests landscape.
        OperateActivity host = Robolectric.buildActivity(OperateActivity.class, page).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.getRequestedOrientation());

        UrlActionDispatcher.handleJump(game, null, "https://page.example/x?a=1&android-custom-title=News");
        page = nextPage(TranslucentFragment.class);
        // The title marker is removed and the real query, a=1, is kept.
        assertEquals("https://page.example/x?a=1", page.getStringExtra(HtmlFragment.KEY_ENTRY_URL));
        assertEquals("News", page.getStringExtra(HtmlFragment.KEY_FRAGMENT_TITLE));
        // A default of -1 shows that the extra is present and set to 0.
        assertEquals(0, page.getIntExtra(HtmlFragment.KEY_NAVIGATION, -1));

        // A custom click answers FAILED and opens nothing; any other click jumps.
        final AtomicReference<Result<Void>> clicked = new AtomicReference<>();
        // The result is read right after the call with no waiting, so the callback must run before
        // handleClick returns.
        UrlActionDispatcher.handleClick(game, null, "customonclick:box", new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                clicked.set(result);
            }
        });
        assertFalse(clicked.get().isSuccess());
        assertNull(shadowOf(game).getNextStartedActivity());
        // A null callback is accepted for an ordinary click, which opens the link like a jump.
        UrlActionDispatcher.handleClick(game, null, "https://page.example/y", null);
        assertEquals("https://page.example/y", nextPage(TranslucentFragment.class).getStringExtra(HtmlFragment.KEY_ENTRY_URL));
    }

    @Test
    public void customerServiceOpensThe54PageForItsLinkAndReports() throws Exception {
        // The config supplies title, navigation, orientation and an alternate link; with
        // customer_vip set, the 54 page opens for the given link.
        JSONObject config = new JSONObject().put("title", "VIP").put("navigation", 1)
                .put("orientation", "landscape").put("alternate_link", "https://cs.example/old")
                .put("customer_vip", true);
        new CustomerServiceLauncher().openCustomerService(game, "https://cs.example/vip", config);
        Intent page = nextPage(CustomerServiceFragment54.class);
        assertEquals("https://cs.example/vip", page.getStringExtra(HtmlFragment.KEY_ENTRY_URL));
        assertEquals("VIP", page.getStringExtra(HtmlFragment.KEY_FRAGMENT_TITLE));
        assertEquals(1, page.getIntExtra(HtmlFragment.KEY_NAVIGATION, 0));
        OperateActivity host = Robolectric.buildActivity(OperateActivity.class, page).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.getRequestedOrientation());
        // Opening the 54 page sends a stats report with action 61.
        assertEquals("61", started.server.take(STATS, 5000).params.get("action"));

        // Without config: the plain page and its report.
        new CustomerServiceLauncher().openCustomerService(game, "https://cs.example/plain", null);
        // Without a config the plain customer-service page opens and the report's action is 98.
        page = nextPage(CustomerServiceFragment.class);
        assertEquals("https://cs.example/plain", page.getStringExtra(HtmlFragment.KEY_ENTRY_URL));
        assertEquals("98", started.server.take(STATS, 5000).params.get("action"));
    }
}
