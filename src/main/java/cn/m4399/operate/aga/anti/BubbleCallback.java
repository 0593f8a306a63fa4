/*
 * Callback that takes the string result from a bubble and passes it to UrlActionDispatcher. It
 * also passes the bubble the manager holds at that moment and a follow-up that opens the bubble
 * model's link.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;

import cn.m4399.operate.BubbleModel;
import cn.m4399.operate.component.UrlActionDispatcher;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;

class BubbleCallback implements Callback<String> {
    final PopupManager popupManager;
    final Activity activity;
    final BubbleModel model;

    BubbleCallback(final PopupManager popupManager, final Activity activity, final BubbleModel model) {
        this.popupManager = popupManager;
        this.activity = activity;
        this.model = model;
    }

    @Override
    public void onResult(Result<String> result) {
        // Reads popupManager.bubble when the result arrives, so it uses whichever bubble the
        // manager holds then.
        UrlActionDispatcher.handleClick(activity, popupManager.bubble, result.data(), new BubbleDismissCallback(this));
    }
}
