/*
 * Loads a placement's banner into an activity, reporting through a listener.
 */
package app.ads.banner.api;

import android.app.Activity;

import app.ads.listener.AdListener;
import app.ads.model.Placement;

public interface BannerLoader {
    void load(Activity activity, Placement placement, AdListener listener);
}
