/*
 * Second step after BubbleCallback: once the dispatched click reports any result, success or not,
 * it opens the bubble model's link through the same PopupManager and activity.
 */
package cn.m4399.operate.aga.anti;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;

class BubbleDismissCallback implements Callback<Void> {
    final BubbleCallback bubbleCallback;

    BubbleDismissCallback(BubbleCallback bubbleCallback) {
        this.bubbleCallback = bubbleCallback;
    }

    @Override
    public void onResult(Result<Void> result) {
        bubbleCallback.popupManager.openGameBox(bubbleCallback.activity, bubbleCallback.model.link);
    }
}
