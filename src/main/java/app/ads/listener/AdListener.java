/*
 * Callback that the ad code calls with a loaded view, an error text, a click or a close.
 */
package app.ads.listener;

import android.view.View;

/**
 * Receives the outcome of an ad load and the user's actions on the ad.
 */
public interface AdListener {
    void onLoaded(View view);

    void onError(String error);

    void onClick();

    void onClose();
}
