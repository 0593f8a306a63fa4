/*
 * Drives both banner adapters under Robolectric and checks what reaches an AdListener and what is
 * logged under the AdReporter tag. Recorder keeps the events in order and requires onLoaded on the
 * main thread. FilledAd is an express ad whose render reports success at 320x50 and keeps the
 * listeners the adapter sets, so the test can fire clicks, dislikes and render failures itself.
 * Each test walks an adapter from no fill to a filled ad, then checks the report log.
 */
package app.ads.banner.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.qq.e.ads.banner2.UnifiedBannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ads.listener.AdListener;
import app.ads.model.Placement;

/** Banners of both ad SDKs through AbstractBannerAdapter.load. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdaptersTest {

    /**
     * Built through setup, so the activity is created, started and resumed before the loads;
     * ttBanner finishes it at the end to test the finished case.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Records callbacks as strings in arrival order: "loaded", "click", "close" or the error text.
     */
    private static class Recorder implements AdListener {
        final List<String> events = new ArrayList<>();
        View view;

        @Override
        public void onLoaded(View view) {
            // Fails the test if onLoaded is delivered off the main thread.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            this.view = view;
            events.add("loaded");
        }

        @Override
        public void onError(String error) {
            events.add(error);
        }

        @Override
        public void onClick() {
            events.add("click");
        }

        @Override
        public void onClose() {
            events.add("close");
        }
    }

    /** A filled express ad: render() renders into a plain view. */
    private class FilledAd implements TTNativeExpressAd {
        /**
         * render hands this view back, so the test can check that the adapter passes the very same
         * view to onLoaded.
         */
        final View view = new View(activity);
        ExpressAdInteractionListener interaction;
        TTAdDislike.DislikeInteractionCallback dislike;
        TTAppDownloadListener download;
        /**
         * Receives the slide interval the adapter sets; the test expects 30 * 1000 = 30000.
         */
        int interval;

        public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
            interaction = listener;
        }

        public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
            dislike = callback;
        }

        public int getInteractionType() {
            return 4;
        }

        public void setDownloadListener(TTAppDownloadListener listener) {
            download = listener;
        }

        public void setSlideIntervalTime(int intervalTime) {
            interval = intervalTime;
        }

        public void render() {
            // Render succeeds at once with width 320 and height 50. interaction must already be
            // set, so the adapter must register its listener before calling render.
            interaction.onRenderSuccess(view, 320, 50);
        }
    }

    private static Placement placement(String unitId, String params) {
        Placement placement = new Placement();
        placement.unitId = unitId;
        placement.params = params;
        return placement;
    }

    /**
     * Collects the message of every log line tagged AdReporter, in order; the assertions show it
     * holds only this test's lines.
     */
    private static List<String> reports() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdReporter")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void ttBanner() {
        Recorder cached = new Recorder();
        // Params "key-1" takes the cached path: the error arrives during load itself, without
        // idling the looper.
        new TtBannerAdapter().load(activity, placement("tt-1", "key-1"), cached);
        assertEquals(Arrays.asList("ad already cached, params = key-1"), cached.events);

        Recorder noFill = new Recorder();
        new TtBannerAdapter().load(activity, placement("tt-1", null), noFill);
        // No fill for tt-1: the error only shows up after the main looper runs its posted tasks.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Banner error, code = 20001, msg = no ad"), noFill.events);

        FilledAd ad = new FilledAd();
        // TEST_FILL maps tt-2 to this ad, so the next load fills with it.
        TTAdSdk.TEST_FILL.put("tt-2", ad);
        Recorder filled = new Recorder();
        new TtBannerAdapter().load(activity, placement("tt-2", null), filled);
        ShadowLooper.idleMainLooper();
        assertSame(ad.view, filled.view);
        assertEquals(30 * 1000, ad.interval);
        assertNotNull(ad.download);
        // Click, dislike and render failure are fired by hand. Each reaches the listener without
        // idling, giving click, close, then the error with code 107.
        ad.interaction.onAdClicked(ad.view, 4);
        ad.dislike.onSelected(0, "reason", false);
        ad.interaction.onRenderFail(ad.view, "bad size", 107);
        assertEquals(Arrays.asList("loaded", "click", "close", "Banner error, code = 107, msg = bad size"),
                filled.events);
        // Only show and click are reported; close and the render failure add no log line, and both
        // lines carry type = 1.
        assertEquals(Arrays.asList("show unitId = tt-2, type = 1", "click unitId = tt-2, type = 1"), reports());

        Recorder finished = new Recorder();
        // After finish, the adapter reports the error during load itself, before any looper idle.
        activity.finish();
        new TtBannerAdapter().load(activity, placement("tt-2", null), finished);
        assertEquals(Arrays.asList("Banner error, Activity is null"), finished.events);
    }

    @Test
    public void unifiedBanner() throws Exception {
        final UnifiedBannerAdapter adapter = new UnifiedBannerAdapter();
        Recorder recorder = new Recorder();
        adapter.load(activity, placement("gdt-1", null), recorder);
        ShadowLooper.idleMainLooper();
        // gdt-1 gets no ad, so error 5004 appears after idling.
        assertEquals(Arrays.asList("Banner error, code = 5004, msg = no ad"), recorder.events);

        // The SDK may answer from another thread: the view reaches the listener on the UI thread.
        Thread sdkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                adapter.onADReceive();
            }
        });
        sdkThread.start();
        sdkThread.join();
        // There is still one event: the load from the other thread waits on the main looper.
        // Idling it delivers "loaded" on the main thread, which Recorder's assertion checks.
        assertEquals(1, recorder.events.size());
        ShadowLooper.idleMainLooper();
        assertTrue(recorder.view instanceof UnifiedBannerView);

        // Exposure adds no event but logs show. Clicked and left-application each add a click
        // event and a click log line, and closed adds close. The final onNoAD(null) adds nothing
        // to the list checked here.
        adapter.onADExposure();
        adapter.onADClicked();
        adapter.onADLeftApplication();
        adapter.onADClosed();
        adapter.onNoAD(null);
        assertEquals(Arrays.asList("Banner error, code = 5004, msg = no ad", "loaded", "click", "click", "close"),
                recorder.events);
        assertEquals(Arrays.asList("show unitId = gdt-1, type = 1", "click unitId = gdt-1, type = 1",
                "click unitId = gdt-1, type = 1"), reports());
    }
}
