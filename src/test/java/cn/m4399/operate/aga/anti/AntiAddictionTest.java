/*
 * Runs the anti-addiction check against the stub server and inspects what it leaves on screen.
 * Each test builds a fresh Started, which supplies the game activity and the server. It calls the
 * check through the AccountProvider singleton, reads the request the server recorded, and finds
 * the dialogs and popup windows through Robolectric's shadows. Because the provider outlives a
 * single test, tearDown stops the anti-addiction component and logs out before the server and game
 * are shut down.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.AlertPopup;
import cn.m4399.operate.BubbleModel;
import cn.m4399.operate.CheckResult;
import cn.m4399.operate.DialogModel;
import cn.m4399.operate.PopupItem;
import cn.m4399.operate.R;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.faceverify.FaceVerifyInfo;
import cn.m4399.operate.faceverify.FaceVerifyStatusDialog;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ui.ActivityLauncher;
import cn.m4399.operate.support.ui.HtmlFragment;
import cn.m4399.operate.track.page.PageTracker;
import cn.m4399.operate.video.Started;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static cn.m4399.operate.video.Started.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The check shows its popups and bubbles, their buttons and links run the server's
 * actions, and the real-name page's update closes them.
 */
@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTest {
    /**
     * Request path the stub server is asked for with take(); every check and re-check is posted
     * here.
     */
    private static final String CHECK = "/openapiv2/antiAddiction-check.html";
    /**
     * Created anew for every test in setUp; server and activity are both taken from it, so they
     * belong to the same run.
     */
    private Started started;
    private StubServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        started = new Started();
        server = started.server;
        activity = started.game;
    }

    @After
    public void tearDown() {
        // The provider is a singleton, so its anti-addiction state and user would otherwise carry
        // over into the next test; this reset happens before started.stop() removes the server.
        AccountProvider.getInstance().antiAddiction().stop();
        AccountProvider.getInstance().logout();
        started.stop();
    }

    /**
     * Blocks until the check's callback has delivered a result, then returns it. The
     * AtomicReference makes the result written in the callback visible to the polling loop. The
     * login flag is what later shows up as scene=login in the request.
     */
    private Result<CheckResult> check(UserModel user, boolean login) throws Exception {
        final AtomicReference<Result<CheckResult>> answer = new AtomicReference<>();
        AccountProvider.getInstance().antiAddiction().check(user, false, login, new Callback<CheckResult>() {
            @Override
            public void onResult(Result<CheckResult> result) {
                answer.set(result);
            }
        });
        // waitFor polls the condition; the check is asynchronous, so reading answer directly would
        // usually give null.
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    /** The bubble's button (new_popups) closes it and shows the next bubble, which stays. */
    private static void assertNextBubbleStays(PopupWindow bubble) {
        ((ViewGroup) bubble.getContentView()).getChildAt(1).performClick();
        // After the click the latest popup window must be a different instance; assertNotSame
        // rules out the old bubble simply being reported again.
        PopupWindow next = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotSame(bubble, next);
        assertTrue(next.isShowing());
        assertFalse(bubble.isShowing());
    }

    @Test
    public void guestGetsTheRealNameDialogWhoseCloseReChecks() throws Exception {
        // Before any login the provider's current user is the guest; passing login=true is what
        // produces the login scene checked on the next line.
        assertTrue(check(AccountProvider.getInstance().getUser(), true).isSuccess());
        // take waits up to 1000 ms for the next request on CHECK and consumes it, so the later
        // take sees only the re-check.
        assertEquals("login", server.take(CHECK, 1000).params.get("scene"));
        // getLatestDialog returns the most recently created dialog, which here is the one the
        // check opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AntiAddictionDialog);
        assertTrue(dialog.isShowing());
        assertEquals("未实名", ((TextView) dialog.findViewById(R.id.m4399_ope_id_atv_warn_tip)).getText().toString());
        // The window dim must be 0.5, within a tolerance of 0.01.
        assertEquals(0.5f, dialog.getWindow().getAttributes().dimAmount, 0.01f);

        // The close button's action is exit_popup: the server is asked again, then the dialog goes.
        dialog.findViewById(R.id.m4399_ope_id_iv_close).performClick();
        // Closing first waits for the server round trip, so the test polls instead of asserting at
        // once.
        waitFor(() -> !dialog.isShowing());
        // This second request on CHECK is the re-check made by the close action.
        assertEquals("1", server.take(CHECK, 1000).params.get("exit_popup"));
    }

    @Test
    public void userGetsAlertAndBubbleWhoseLinkOpensTheForum() throws Exception {
        // A logged-in user, unlike the guest above, gets a bubble and an alert rather than the
        // real-name dialog.
        UserModel user = new UserModel();
        user.uid = "u1";
        user.state = "s1";
        // At play: a customonclick: label in the bubble on screen opens its link, the forum page
        // (no game box here).
        assertTrue(check(user, false).isSuccess());
        PopupWindow bubble = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(bubble.isShowing());
        TextView label = bubble.getContentView().findViewById(R.id.m4399_ope_id_atv_content);
        ((Spanned) label.getText()).getSpans(0, label.length(), ClickableSpan.class)[0].onClick(label);
        // The span's click started an activity from the game activity; getNextStartedActivity pops
        // that Intent.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(BBSFragment.class.getName(), page.getStringExtra(ActivityLauncher.KEY_ENTRY_FRAGMENT));
        assertEquals("https://bbs.example/thread", page.getStringExtra(HtmlFragment.KEY_ENTRY_URL));
        // The same bubble's button is then exercised, so one bubble covers both its link and its
        // new_popups action.
        assertNextBubbleStays(bubble);

        // At login: new_popups opens the notice of other_popups and closes the alert.
        assertTrue(check(user, true).isSuccess());
        // With login=true the same user gets an AlertPopupDialog as the latest dialog.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert instanceof AlertPopupDialog);
        alert.findViewById(R.id.m4399_ope_id_tv_primary).performClick();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof NoticeDialog);
        // The notice opening must also have closed the alert, so both dialogs are checked.
        assertFalse(alert.isShowing());
    }

    @Test
    public void loginCheckShowsTheFaceVerifyBubbleAndExitGameEndsTheGame() throws Exception {
        UserModel user = new UserModel();
        user.uid = "u1";
        user.state = "s1";
        // A login check for the same user leaves the face-verify bubble as the latest popup
        // window.
        assertTrue(check(user, true).isSuccess());
        PopupWindow bubble = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(bubble.isShowing());
        assertEquals("人脸识别提醒", ((TextView) bubble.getContentView().findViewById(R.id.m4399_ope_id_fv_title)).getText().toString());
        assertNextBubbleStays(bubble);

        // The alert's exit_game reports the session end, closes the bubble and ends the game.
        ShadowDialog.getLatestDialog().findViewById(R.id.m4399_ope_id_tv_secondary).performClick();
        // The secondary button belongs to the alert; closing the bubble is a side effect of that
        // button, which is why the bubble is asserted here.
        assertFalse(bubble.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void faceVerifyStatusDialogExitsThePopup() throws Exception {
        final AtomicReference<Map<String, Object>> exited = new AtomicReference<>();
        // The manager is built on an anonymous AntiAddiction whose onExit only records the map it
        // receives, so the exit path can be observed without the server.
        PopupManager manager = new PopupManager(new AntiAddiction() {
            @Override
            public void onExit(Map<String, Object> others) {
                exited.set(others);
            }
        });
        FaceVerifyInfo info = new FaceVerifyInfo(1, "ok");
        Map<String, Object> others = new HashMap<>();
        manager.showAlertDialog(info, others);
        // Showing the dialog is posted to the main looper, so the queue is drained before the
        // latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FaceVerifyStatusDialog);
        // While the dialog is up, the page tracker reports the FV page; after the exit it must
        // report none.
        assertEquals(PageTracker.Page.FV, AccountProvider.getInstance().tracker().current());
        // Gaining focus hides the placeholder view for 500 ms.
        dialog.onWindowFocusChanged(true);
        assertEquals(View.GONE, dialog.findViewById(R.id.m4399_ope_id_fv_view_placeholder).getVisibility());

        // The success status's one button is fv_exit_popup: the popup exits and the FV page is left.
        dialog.findViewById(R.id.m4399_ope_id_btn_positive).performClick();
        assertFalse(dialog.isShowing());
        // Reference equality, not equals: onExit must receive the very map passed to
        // showAlertDialog.
        assertTrue(exited.get() == others);
        assertNull(AccountProvider.getInstance().tracker().current());
    }

    @Test
    public void realNameUpdateRefreshesTheUserAndClosesTheAntiDialogs() throws Exception {
        UserModel user = new UserModel();
        user.uid = "10001";
        user.state = "state-10001";
        // The user is set on the provider so that the later re-login sends this state and uid.
        AccountProvider.getInstance().setUser(user);
        // The result is ignored; only the alert it leaves open matters for this test.
        check(user, true);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert instanceof AlertPopupDialog);

        // Opens the real-name page the way the SDK does: OperateActivity hosting ForeignFragment
        // with the entry URL extra.
        Intent intent = new Intent(activity, OperateActivity.class)
                .putExtra(ActivityLauncher.KEY_ENTRY_FRAGMENT, ForeignFragment.class.getName())
                .putExtra(HtmlFragment.KEY_ENTRY_URL, "https://m.sdk-api.example/realname");
        ActivityController<OperateActivity> page = Robolectric.buildActivity(OperateActivity.class, intent).setup();
        ForeignFragment fragment = (ForeignFragment) page.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        // webView is a private field of HtmlFragment, so it is read through reflection.
        Field field = HtmlFragment.class.getDeclaredField("webView");
        field.setAccessible(true);
        // The shadow WebView returns the object registered under the JavaScript interface name
        // "android".
        Object android = shadowOf((WebView) field.get(fragment)).getJavascriptInterface("android");
        Method device = android.getClass().getDeclaredMethod("device");
        device.setAccessible(true);
        // device() is not public, so it is called through reflection; it must return the
        // provider's device id.
        assertEquals(AccountProvider.getInstance().getDeviceId(), device.invoke(android));

        // The page says the real name was updated; when it closes, the user is asked for again
        // and checked as in the login.
        server.take(CHECK, 1000);
        // The login check's request is drained just above, so the loop below can only find the
        // re-check. The message is the page's real-name update event, and destroying the page is
        // what starts the re-login.
        fragment.send("{\"name\":\"sec:realname/updated\"}");
        page.destroy();
        // The re-login posts to the oauth path with the stored user's state; it gets a longer 5000
        // ms wait.
        assertEquals("state-10001", server.take("/openapiv2/oauth.html", 5000).params.get("state"));
        StubServer.Request recheck = null;
        // The re-check is posted to the main looper after the oauth reply. Each round idles the
        // looper and then waits up to 10 ms, for at most 500 rounds. If nothing arrives, recheck
        // stays null and the next assertion fails with a NullPointerException.
        for (int i = 0; i < 500 && recheck == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            recheck = server.take(CHECK, 10);
        }
        assertEquals("10001", recheck.params.get("uid"));
        // The re-check repeats the login scene, not the play scene.
        assertEquals("login", recheck.params.get("scene"));

        // The page's update broadcast closes the anti-addiction dialogs.
        waitFor(() -> !alert.isShowing());
    }
}
