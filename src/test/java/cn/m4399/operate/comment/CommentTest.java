/*
 * Drives the comment prompt end to end. checkAndShow asks the server, first the check path with
 * the user's device and state and then the config with type 2, and schedules a one-day countdown
 * on the main looper. The test advances Robolectric's looper clock by a day to fire or cancel that
 * countdown. It then presses the dialog's buttons, checking the Intents started, the game-center
 * router call and the counters written to Prefs.
 */
package cn.m4399.operate.comment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ui.ActivityLauncher;
import cn.m4399.operate.video.Started;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The comment prompt's schedule, its dialog and the game-center page. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {
    /**
     * Check and config request paths; started.take consumes the recorded requests in arrival
     * order.
     */
    private static final String CHECK = "/openapiv2/comment-check.html";
    private static final String CONFIG = "/openapiv2/comment.html";
    /**
     * Prefs counters are stored as "yyyy-MM-dd,count", so today's date is formatted with the same
     * pattern, for example today + ",1".
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    private Started started;
    private AccountProvider provider;

    @Before
    public void setUp() throws Exception {
        started = new Started();
        provider = AccountProvider.getInstance();
        // A user must be set before checkAndShow, because the check sends the user's state.
        provider.setUser(user("s1"));
    }

    @After
    public void tearDown() {
        started.stop();
    }

    /**
     * Derives uid and token from the state, so a user built from "s2" must reach the game center
     * as uid "u-s2" and token "token-s2".
     */
    private static UserModel user(String state) {
        UserModel user = new UserModel();
        user.uid = "u-" + state;
        user.state = state;
        user.accessToken = "token-" + state;
        return user;
    }

    /** Asks for the prompt; returns once its countdown (one day) is set. */
    private void checkAndShow() throws Exception {
        // Each call must produce exactly one check request and one config request, taken in that
        // order.
        provider.commentManager.checkAndShow();
        StubServer.Request check = started.take(CHECK);
        assertEquals(provider.getDevice(), check.params.get("device"));
        assertEquals(provider.getUser().state, check.params.get("state"));
        assertEquals("2", started.take(CONFIG).params.get("type"));
        // The countdown is a delayed main-looper task; a next task more than 20 hours away shows
        // the one-day delay was posted and not some shorter task.
        Started.waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()
                .compareTo(Duration.ofHours(20)) > 0);
    }

    private static void click(Dialog dialog, String id) {
        // Looks the view up by resource name through ResourceUtils, not by a generated R field.
        dialog.findViewById(ResourceUtils.id(id)).performClick();
    }

    @Test
    public void promptAfterTheCountdownAndItsButtons() throws Exception {
        // A user change during the countdown cancels it: a day later nothing is checked.
        checkAndShow();
        // Changing the user while the countdown runs must cancel it.
        provider.setUser(user("s2"));
        // idleFor runs every main-looper task due within the day, which would include the
        // countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        // A 300 ms take returning null shows no check was sent once the day had passed.
        assertNull(started.server.take(CHECK, 300));

        // Otherwise the end of the countdown checks again and shows the dialog.
        checkAndShow();
        // This time the user is not changed, so the countdown fires and re-checks with the current
        // state, s2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        assertEquals("s2", started.take(CHECK).params.get("state"));
        Started.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommentDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Enjoying the game? Tell us in the game center.", ((TextView) dialog.findViewById(
                ResourceUtils.id("m4399_ope_id_atv_message"))).getText().toString());
        assertEquals("Not now", ((TextView) dialog.findViewById(
                ResourceUtils.id("m4399_ope_id_btn_negative"))).getText().toString());

        // The top button opens the game-center page in OperateActivity.
        click(dialog, "m4399_ope_id_btn_top");
        // The click starts an activity from the game activity; the Intent is popped for
        // inspection.
        Intent page = shadowOf(started.game).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(GameBoxActivity.class.getName(), page.getStringExtra(ActivityLauncher.KEY_ENTRY_FRAGMENT));
        // The getIntExtra default of 0 makes a missing theme extra fail the comparison.
        assertEquals(ResourceUtils.style("m4399.Operate.Theme.Activity.Translucent"),
                page.getIntExtra(ActivityLauncher.KEY_ACTIVITY_THEME, 0));

        // Without the game center the download prompt shows.
        Activity host = Robolectric.buildActivity(OperateActivity.class, page).setup().get();
        // No game-center package is installed yet, so the page shows the download prompt instead
        // of routing.
        assertEquals(ResourceUtils.getString("m4399_ope_game_box_down_msg_ask"), ((TextView) ShadowDialog
                .getLatestDialog().findViewById(ResourceUtils.id("m4399_ope_box_download_dialog_content"))).getText().toString());

        // With it (6.8), the router Intent goes out; its result is checked on the server.
        Intent router = new Intent("com.m4399.gamecenter.action.ROUTER").setPackage("com.m4399.gamecenter");
        started.resolve(router, "com.m4399.gamecenter.Router");
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "6.8.0.0";
        shadowOf(started.game.getPackageManager()).installPackage(box);
        // A new host is built from the same Intent so that it sees the installed package.
        host = Robolectric.buildActivity(OperateActivity.class, page).setup().get();
        // The router is started for a result, so the Intent is read from the for-result record.
        Intent sent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("gamedetail/activity", sent.getStringExtra("routerUrl"));
        assertEquals("1001", sent.getStringExtra("game_id"));
        assertEquals("2001", sent.getStringExtra("client_id"));
        assertEquals("u-s2", sent.getStringExtra("uid"));
        assertEquals("token-s2", sent.getStringExtra("access_token"));
        assertEquals(provider.getDeviceId(), sent.getStringExtra("device_id"));
        // The tab extra is an int; 0 is the default returned when it is missing.
        assertEquals(3, sent.getIntExtra("com.m4399.gamecenter.tab.current.item", 0));
        // Delivering RESULT_OK must finish the host and trigger another check, whose outcome shows
        // as a toast.
        shadowOf(host).receiveResult(sent, Activity.RESULT_OK, null);
        assertTrue(host.isFinishing());
        Started.waitFor(() -> "No comment found".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("s2", started.take(CHECK).params.get("state"));
        // The original prompt stays open while the game-center round trip happens.
        assertTrue(dialog.isShowing());

        // Close counts an experience show; "not now" a not-prompt day.
        click(dialog, "m4399_ope_id_iv_close");
        assertFalse(dialog.isShowing());
        // First experience show of the day, so the counter reads today,1.
        assertEquals(today + ",1", Prefs.getString("key_comment_experience_again_times", ""));
        // New dialogs are built from the first one's config, so each button can be tested on a
        // dialog of its own.
        CommentDialog again = new CommentDialog(started.game, configOf(dialog));
        again.show();
        click(again, "m4399_ope_id_btn_negative");
        assertFalse(again.isShowing());
        // The not-now button writes a separate key from the close button.
        assertEquals(today + ",1", Prefs.getString("key_comment_not_prompt_times", ""));

        // "Later" counts a show and restarts the countdown: a day later the dialog is back.
        CommentDialog later = new CommentDialog(started.game, configOf(dialog));
        later.show();
        click(later, "m4399_ope_id_btn_positive");
        assertFalse(later.isShowing());
        // Same key and same day as the close, so the count rises from 1 to 2.
        assertEquals(today + ",2", Prefs.getString("key_comment_experience_again_times", ""));
        // The plain idle first runs the tasks the click posted, which include the new countdown;
        // idleFor then moves a day ahead so that it fires.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        assertEquals("s2", started.take(CHECK).params.get("state"));
        // A new prompt must appear, distinct from the dismissed one.
        Started.waitFor(() -> ShadowDialog.getLatestDialog() != later && ShadowDialog.getLatestDialog().isShowing());
    }

    /** The config a comment dialog shows. */
    private static CommentConfig configOf(Dialog dialog) throws Exception {
        // config is a private field of CommentDialog, read through reflection.
        java.lang.reflect.Field field = CommentDialog.class.getDeclaredField("config");
        field.setAccessible(true);
        return (CommentConfig) field.get(dialog);
    }
}
