/*
 * Loads one banner through the TTAdSdk express API and forwards its events to an AdListener.
 * loadAd keeps the listener, checks that the activity is alive and that both SDK classes are
 * present, creates a TTAdNative and calls requestAd. requestAd's load callback takes the first
 * returned ad, wires its interaction, dislike and download callbacks through bindExpressAd, then
 * renders it. The view reaches the listener only on render success, while a dead activity, a
 * missing class, an empty result and load or render errors are reported through onError.
 */
package app.ads.banner.impl;

import android.app.Activity;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.List;

import app.ads.error.AdErrors;
import app.ads.listener.AdListener;
import app.ads.model.Placement;
import app.ads.report.AdReporter;
import app.ads.util.AdLog;
import app.ads.util.Checks;
import app.ads.util.Classes;

public class TtBannerAdapter extends AbstractBannerAdapter {
    private static final String TAG = "TtBannerAdapter";
    /**
     * Holds the loaded ad on the instance after the load callback returns; each successful load
     * replaces it.
     */
    private TTNativeExpressAd expressAd;
    /**
     * Created in each loadAd call from the current activity; requestAd relies on it already being
     * set.
     */
    private TTAdNative adNative = null;
    /**
     * Set at the start of loadAd and read by every SDK callback through the field, so callbacks
     * still pending from an earlier load report to the latest listener.
     */
    private AdListener listener;

    /**
     * Called before render() in onNativeExpressAdLoad, so the render success or failure callbacks
     * are already in place when rendering finishes.
     */
    private void bindExpressAd(final Activity activity, TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                // Click is forwarded and reported only when Checks.isValid accepts the listener;
                // the same guard wraps each listener call in these callbacks.
                if (Checks.isValid(listener)) {
                    listener.onClick();
                    AdReporter.reportClick(placement, "1");
                }
            }

            @Override
            public void onAdShow(View view, int type) {

            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                String error = AdErrors.format("Banner", code, msg);
                AdLog.debug(TAG, error);
                if (Checks.isValid(listener)) {
                    listener.onError(error);
                }
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                // The listener receives the rendered view rather than the ad object, and the show
                // is reported here on render success, not in the empty onAdShow.
                if (Checks.isValid(listener)) {
                    listener.onLoaded(view);
                    AdReporter.reportShow(placement, "1");
                }
            }
        });

        bindDislikeCallback(activity, ad);

        //判断ad的类型，选择不同的回调
        if (ad.getInteractionType() != 4) {
            // Ads of any other interaction type get no download listener.
            return;
        }

        // Every download callback is empty, so download progress never reaches the listener.
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {

            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onInstalled(String fileName, String appName) {

            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {

            }
        });
    }

    private void bindDislikeCallback(final Activity activity, TTNativeExpressAd ad) {
        // Only choosing a dislike option closes the banner through listener.onClose; showing or
        // cancelling the dialog does nothing.
        ad.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {

            }

            @Override
            public void onSelected(int position, String value, boolean enforce) {
                if (Checks.isValid(listener)) {
                    listener.onClose();
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Requests a single express banner for placement.unitId; the outcome arrives asynchronously in
     * the NativeExpressAdListener below.
     */
    private void requestAd(Placement placement, final Activity activity) {
        AdLog.debug(TAG, "load unityId = " + placement.unitId);
        // The express size 320 x 50 and the image size 640 x 100 share the same 6.4:1 ratio, the
        // image being exactly twice as large on each side.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(placement.unitId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(320, 50)
                .setImageAcceptedSize(640, 100)
                .build();

        adNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                String error = AdErrors.format("Banner", code, message);
                AdLog.debug(TAG, error);
                if (Checks.isValid(listener)) {
                    listener.onError(error);
                }
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // An empty result ends the load with an error for the listener.
                if (ads == null || ads.size() == 0) {
                    if (Checks.isValid(listener)) {
                        listener.onError(AdErrors.buildError("Banner", "no ad"));
                    }
                    return;
                }
                // Only the first ad is used even if the list holds more.
                expressAd = ads.get(0);
                // 30 * 1000 = 30000, a 30-second rotation interval given in milliseconds.
                expressAd.setSlideIntervalTime(30 * 1000);
                bindExpressAd(activity, expressAd);
                expressAd.render();
            }
        });
    }

    @Override
    protected void loadAd(AdListener listener) {
        this.listener = listener;
        // This error is sent without the Checks.isValid guard used for the other failures.
        final Activity activity = getActivity();
        if (activity == null) {
            listener.onError(AdErrors.buildError("Banner", "Activity is null"));
            return;
        }
        // Each SDK class is checked by name before any SDK type is touched, so its absence ends
        // the load as a listener error.
        if (!Classes.isAvailable("com.bytedance.sdk.openadsdk.TTAdManager")) {
            String message = AdErrors.buildError("Banner", AdErrors.unavailableMessage("com.bytedance.sdk.openadsdk.TTAdManager"));
            AdLog.debug(TAG, message);
            if (Checks.isValid(listener)) {
                listener.onError(message);
            }
            return;
        }

        if (!Classes.isAvailable("com.bytedance.sdk.openadsdk.TTAdNative")) {
            if (Checks.isValid(listener)) {
                listener.onError(AdErrors.buildError("Banner", AdErrors.unavailableMessage("com.bytedance.sdk.openadsdk.TTAdNative")));
            }
            return;
        }

        // A fresh TTAdNative is bound to this load's activity before requestAd uses it.
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        this.requestAd(placement, activity);
    }
}
