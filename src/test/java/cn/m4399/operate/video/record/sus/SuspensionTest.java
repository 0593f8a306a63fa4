/*
 * Robolectric tests for the floating record window, driven through the SuspensionManager singleton
 * while a started game activity is in front. The manager and RecordContainerManager outlive each
 * test. So setUp resets the container by reflection, and tearDown hides the window before stopping
 * the game. The first test shows the window after a login and lays it out by hand. It then reads
 * the command codes that taps and dock calls produce in trim and record modes, and finally drags
 * and flings the window. The second test calls onAction with codes 1 to 5 directly and checks the
 * activity, toast, dialogs, file and service intents each one leads to.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.video.Started;
import cn.m4399.operate.video.record.container.RecordContainerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The floating record window, its drag and its click commands, and what the commands do.
 */
@RunWith(RobolectricTestRunner.class)
public class SuspensionTest {
    private Started started;
    private Activity game;
    /**
     * Both singletons keep their state from one test to the next, which is why setUp and tearDown
     * reset them.
     */
    private final SuspensionManager manager = SuspensionManager.getInstance();
    private final RecordContainerManager container = RecordContainerManager.getInstance();

    @Before
    public void setUp() throws Exception {
        started = new Started();
        game = started.game;
        // The repository's store is cleared and the container state set to 1; in record mode,
        // state 1 makes the window offer start (command 4) rather than stop and save (command 3,
        // seen under state 3).
        ReflectionHelpers.setField(container.recordRepository, "store", null);
        ReflectionHelpers.setField(container, "state", 1);
    }

    @After
    public void tearDown() {
        // This also runs after a failed assertion, so a window left showing does not reach the
        // next test; the second test ends already hidden, so hide must also work then.
        manager.hide();
        started.stop();
    }

    private ShadowWindowManagerImpl windows() {
        // The shadow lists the views added through the WindowManager, which is how the window and
        // the guide bubble are counted.
        return Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
    }

    private static MotionEvent touch(int action, int x, int y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void windowDragsAndItsClicksGiveCommands() {
        // A login shows the float button; the window hides it while it shows.
        UserModel user = new UserModel();
        user.uid = "u1";
        user.state = "s1";
        AccountProvider.getInstance().setUser(user);
        // The first child of the content view is the float button that the login just put there.
        View button = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        // This is the baseline, so the assertions below count only the views the manager adds.
        int views = windows().getViews().size();
        manager.show(true);
        assertTrue(manager.isShowing());
        assertEquals(View.GONE, button.getVisibility());
        // The window and, on the first show, the guide bubble.
        assertEquals(views + 2, windows().getViews().size());
        SuspensionWindow window = ReflectionHelpers.getField(manager, "sus");
        final AtomicReference<String> command = new AtomicReference<>();
        window.setListener(new SuspensionWindow.Listener() {
            @Override
            public void onTouch() {
            }

            @Override
            public void onAction(int cmd, String msg) {
                command.set(cmd + " " + msg);
            }
        });
        // Views added through the WindowManager are not laid out here, so this is done by hand;
        // without it every getLeft is 0, and close would be 1, the same x as the tap.
        window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        // One pixel inside the close view's left edge, so dock(close) hits the close control while
        // dock(1) hits the control to its left.
        int close = window.findViewById(R.id.m4399_record_sus_close).getLeft() + 1;
        String path = container.recordRepository.getRecordPath(false);

        // A tap: trim mode keeps the clip or closes, dropping the recording.
        window.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        window.onTouchEvent(touch(MotionEvent.ACTION_UP, 1, 1));
        assertEquals("2 " + path, command.get());
        window.dock(close);
        assertEquals("1 true", command.get());
        // Record mode: start, or stop and save while recording; close, or stop while recording.
        manager.show(false);
        window.dock(1);
        assertEquals("4 " + path, command.get());
        window.dock(close);
        assertEquals("1 false", command.get());
        // State 3 is taking the place of recording here. It turns the left control into command 3
        // (stop and save) and the close control into command 5 (stop).
        ReflectionHelpers.setField(container, "state", 3);
        window.dock(1);
        assertEquals("3 " + path, command.get());
        window.dock(close);
        assertEquals("5 false", command.get());

        // A drag past the slop moves the window.
        window.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // The move is past the slop, so it sends no click; the expected position is the finger's
        // offset from the down point: 110 - 10 = 100 and 60 - 10 = 50.
        window.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 110, 60));
        assertEquals(100, window.getPositionX());
        assertEquals(50, window.getPositionY());
        window.onTouchEvent(touch(MotionEvent.ACTION_UP, 110, 60));
        // The release flings the window to a side at the same height.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(50, window.getPositionY());

        manager.hide();
        assertFalse(manager.isShowing());
        // Hiding removes both the window and the bubble, so the count drops back to the baseline.
        assertEquals(views, windows().getViews().size());
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void commandsReachTheRecorder() throws Exception {
        // onAction works without a shown window. Command 4 starts an activity whose entry fragment
        // extra ends with RecordPermissionFragment.
        manager.onAction(4, null);
        assertTrue(shadowOf(game).getNextStartedActivity().getStringExtra("AbsActivity.KEY_ENTRY_FRAGMENT")
                .endsWith("RecordPermissionFragment"));
        manager.onAction(5, null);
        assertEquals(game.getString(R.string.m4399_record_suspension_interrupt_save), ShadowToast.getTextOfLatestToast());

        // Stop and save: the dialog offers to play the video.
        String path = container.recordRepository.getRecordPath(false);
        manager.onAction(3, path);
        // The negative button of the save dialog opens a player dialog, whose content child is the
        // VideoView checked below.
        ShadowDialog.getLatestDialog().findViewById(R.id.m4399_ope_id_btn_negative).performClick();
        View content = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(path, shadowOf((VideoView) content).getVideoPath());

        // Close with "true": the recording goes, the window too, and the menu comes back.
        manager.show(false);
        // The file is created so that command 1 with "true" has a recording to delete.
        assertTrue(new File(path).createNewFile());
        manager.onAction(1, "true");
        assertFalse(new File(path).exists());
        assertFalse(manager.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Keep the clip: the duration check, then the banner, whose dismissal records again. The
        // game is gone by then, so no window comes back (a window's fling would keep this looper busy).
        manager.onAction(2, path);
        // The state is already 4 when onAction returns, before the delayed duration check has run.
        assertEquals(4, container.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ClipSuccessDialog);
        game.finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(manager.isShowing());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Intents carrying action 3 are skipped; the first one with another action is the one that
        // command 2 sent.
        while (start.getIntExtra("RecordService.KEY_ACTION", 0) == 3) {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // Actions 1 and 2 go out on one intent, so its record shows the last one.
        assertEquals(2, start.getIntExtra("RecordService.KEY_ACTION", 0));
    }
}
