/*
 * Shared load path for banner adapters: load keeps the activity in a weak reference and stores the
 * placement, then either sends the listener an error built from placement.params when isCached
 * accepts them, or hands off to the subclass's loadAd, which reads both back through getActivity
 * and the placement field.
 */
package app.ads.banner.impl;

import android.app.Activity;

import app.ads.banner.api.BannerLoader;
import app.ads.core.BaseAdapter;
import app.ads.error.AdErrors;
import app.ads.listener.AdListener;
import app.ads.model.Placement;

import java.lang.ref.WeakReference;

public abstract class AbstractBannerAdapter extends BaseAdapter implements BannerLoader {

    protected WeakReference<Activity> activityRef;

    protected Placement placement;

    @Override
    public void load(Activity activity, Placement placement, AdListener listener) {
        this.activityRef = new WeakReference<>(activity);
        this.placement = placement;
        if (isCached(placement.params)) {
            listener.onError(AdErrors.fromParams(placement.params));
        } else {
            loadAd(listener);
        }
    }

    /**
     * Returns null both when the activity has been collected and when it is finishing, so callers
     * must check before using it.
     */
    public Activity getActivity() {
        if (activityRef != null) {
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    protected abstract void loadAd(final AdListener listener);
}
