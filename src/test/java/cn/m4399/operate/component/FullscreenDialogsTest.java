/*
 * Opens the full-screen image dialog, the full-screen video page and the overlay for an inline
 * video, and checks how each one closes. The video paths start OperateActivity through
 * ActivityLauncher; the test rebuilds that activity from the recorded Intent with Robolectric and
 * takes the dialog it shows. Closing is checked through the dialog's state, the activity
 * finishing, a local broadcast and the helper's callback.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.extension.index.FullscreenVideoFragment;
import cn.m4399.operate.extension.index.FullscreenVideoHelper;
import cn.m4399.operate.extension.index.VideoStateHelper;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.ui.ActivityLauncher;
import cn.m4399.operate.video.Started;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The full-screen image and video pages, and the inline video shown full screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenDialogsTest {
    /**
     * A new Started for each test supplies the game activity, which every dialog and launch uses
     * as its context.
     */
    private Started started;
    private Activity game;

    @Before
    public void start() throws Exception {
        started = new Started();
        game = started.game;
    }

    @After
    public void stop() {
        started.stop();
    }

    /**
     * Depth-first search of a view tree, root included; it returns the first view of the given
     * type in pre-order, or null when there is none.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void imageDialogShowsTheImagePageAndClosesOnATap() {
        // The file name contains double quotes, so escaping into the generated HTML can be
        // checked.
        FullscreenImageDialog dialog = new FullscreenImageDialog(game, "https://img.example/", "a.png?x=\"1\"");
        dialog.show();

        WebView page = find(dialog.getWindow().getDecorView(), WebView.class);
        // The page is loaded as data with the image base as its base URL, so the relative file
        // name resolves against it.
        assertEquals("https://img.example/", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        // The quotes in the name are written as &quot; inside the src attribute.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("src=\"a.png?x=&quot;1&quot;\""));

        // Down and up share one timestamp, so the pair reads as a tap on the page.
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // ACTION_DOWN alone leaves the dialog open; it closes only on ACTION_UP.
        assertTrue(dialog.isShowing());
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void videoOpensInOperateActivityAndClosingSendsTheRecoverBroadcast() {
        // As the user center's openFullscreenVideo starts it.
        ActivityLauncher.LaunchBuilder builder = ActivityLauncher.with(game, OperateActivity.class);
        builder.fragment(FullscreenVideoFragment.class);
        builder.extra("VIDEO_URL", "https://video.example/a.mp4");
        builder.start();
        // start() launched from the game activity; the recorded Intent targets OperateActivity.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), intent.getComponent().getClassName());

        // setup() runs the activity lifecycle through resume, which makes the fragment show the
        // player dialog.
        ActivityController<OperateActivity> host = Robolectric.buildActivity(OperateActivity.class, intent).setup();
        Dialog player = ShadowDialog.getLatestDialog();
        assertTrue(player instanceof FullscreenVideoDialog && player.isShowing());
        // The video URL is placed into an autoplaying video tag in the loaded HTML.
        assertTrue(shadowOf(((FullscreenVideoDialog) player).webView).getLastLoadDataWithBaseURL().data
                .contains("<video class=\"video\" controls autoplay src=\"https://video.example/a.mp4\">"));

        // A one-element array lets the anonymous receiver change a count that the test reads
        // afterwards.
        final int[] recovered = {0};
        // LocalBroadcastManager is shared across the application, so a receiver registered with
        // the game context also sees the host's broadcast.
        LocalBroadcastManager.getInstance(game).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                recovered[0]++;
            }
        }, new IntentFilter("VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE"));

        player.onBackPressed();
        // Local broadcasts are delivered through the main looper, so it is idled before the count
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isShowing());
        assertTrue(shadowOf(((FullscreenVideoDialog) player).webView).wasDestroyCalled());
        assertEquals(1, recovered[0]);
        // Closing the player also finishes the host activity.
        assertTrue(host.get().isFinishing());
    }

    @Test
    public void inlineVideoViewIsShownFullScreenUntilDismissed() {
        View video = new View(game);
        final int[] hidden = {0};
        // The helper receives the view to show and a callback, which the test uses only to count
        // how many times it is invoked.
        FullscreenVideoHelper.launch(game, new VideoStateHelper(game.getApplication(), new AlWebView(game)),
                video, result -> hidden[0]++);
        // The launch records an Intent on the game activity; building it runs the host that shows
        // the overlay.
        ActivityController<OperateActivity> host = Robolectric.buildActivity(OperateActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertTrue(overlay instanceof FullscreenBaseDialog && overlay.isShowing());
        // Showing the overlay gives the video a parent.
        assertTrue(video.getParent() != null);

        // Back in the overlay or the page tells the web page, which then dismisses.
        overlay.onBackPressed();
        // Back in the host activity goes the same way as back in the overlay and does not finish
        // the activity.
        host.get().onBackPressed();
        assertEquals(2, hidden[0]);
        assertFalse(host.get().isFinishing());
        // Only dismissActive closes the overlay, and that close also finishes the host.
        FullscreenVideoHelper.dismissActive();
        assertFalse(overlay.isShowing());
        assertTrue(host.get().isFinishing());
    }
}
