/*
 * Loads a banner through UnifiedBannerView and acts as that view's listener, turning its callbacks
 * into AdListener calls. loadAd stores the live activity and the listener, checks that the view
 * class exists, then builds a fresh view with createBannerView and calls loadAD on it. onADReceive
 * later hands that same view to the listener on the UI thread, while clicks, closes and errors are
 * forwarded as they arrive.
 */
package app.ads.banner.impl;

import android.app.Activity;
import android.view.ViewGroup;

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

import app.ads.error.AdErrors;
import app.ads.listener.AdListener;
import app.ads.report.AdReporter;
import app.ads.util.AdLog;
import app.ads.util.Checks;
import app.ads.util.Classes;
import app.ads.util.ThreadUtil;

/**
 * 广点通banner加载
 */

public class UnifiedBannerAdapter extends AbstractBannerAdapter implements UnifiedBannerADListener {
    private static final String TAG = "UnifiedBannerAdapter";
    private Activity activity;
    private UnifiedBannerView bannerView = null;
    /**
     * Replaced on each loadAd and read by every callback, so late callbacks report to the most
     * recent listener.
     */
    private AdListener listener;

    /**
     * A previous banner is detached from its parent, if it has one, and destroyed before the new
     * one replaces it.
     */
    private UnifiedBannerView createBannerView() {
        if (null != bannerView) {
            if (null != bannerView.getParent()) {
                ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            }
            bannerView.destroy();
        }
        AdLog.debug(TAG, "load unityId = " + placement.unitId);
        bannerView = new UnifiedBannerView(activity, placement.unitId, this);
        bannerView.setRefresh(0);
        return bannerView;
    }

    @Override
    protected void loadAd(final AdListener listener) {
        // Activity and listener are stored before the checks because createBannerView and all
        // callbacks read them from the fields.
        this.activity = getActivity();
        this.listener = listener;
        if (activity == null) {
            listener.onError(AdErrors.buildError("Banner", "Activity is null"));
            return;
        }
        if (!Classes.isAvailable("com.qq.e.ads.banner2.UnifiedBannerView")) {
            if (Checks.isValid(listener)) {
                listener.onError(AdErrors.buildError("Banner", AdErrors.unavailableMessage("com.qq.e.ads.banner2.UnifiedBannerView")));
            }
            return;
        }
        createBannerView().loadAD();
    }

    @Override
    public void onADClicked() {
        if (Checks.isValid(listener)) {
            listener.onClick();
            AdReporter.reportClick(placement, "1");
        }
    }

    @Override
    public void onADClosed() {
        if (Checks.isValid(listener)) {
            listener.onClose();
        }
    }

    @Override
    public void onADExposure() {
        AdLog.debug(TAG, "onADExposure");
    }

    @Override
    public void onADLeftApplication() {
        // Leaving the application is handled the same as onADClicked: an onClick plus a click
        // report.
        if (Checks.isValid(listener)) {
            listener.onClick();
            AdReporter.reportClick(placement, "1");
        }
    }

    @Override
    public void onADReceive() {
        // Delivery is moved to the UI thread through ThreadUtil, and bannerView is read when the
        // task runs, not when the ad was received.
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Checks.isValid(listener)) {
                    listener.onLoaded(bannerView);
                    AdReporter.reportShow(placement, "1");
                }
            }
        });
    }

    @Override
    public void onNoAD(AdError adError) {
        // A null error is dropped, so the listener hears nothing for that load.
        if (adError == null) return;

        String error = AdErrors.format("Banner", adError.getErrorCode(), adError.getErrorMsg());
        AdLog.debug(TAG, error);
        if (Checks.isValid(listener)) {
            listener.onError(error);
        }
    }

}
