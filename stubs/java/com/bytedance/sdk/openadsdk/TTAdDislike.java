package com.bytedance.sdk.openadsdk;

/**
 * Stand-in for the first ad SDK's (com.bytedance.sdk.openadsdk) TTAdDislike: only its callback
 * type.
 */
public interface TTAdDislike {

    interface DislikeInteractionCallback {
        void onShow();

        void onSelected(int position, String value, boolean enforce);

        void onCancel();
    }
}
