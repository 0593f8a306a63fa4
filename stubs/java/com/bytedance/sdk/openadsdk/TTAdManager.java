package com.bytedance.sdk.openadsdk;

import android.content.Context;

/**
 * Stand-in for the first ad SDK's (com.bytedance.sdk.openadsdk) TTAdManager.
 */
public interface TTAdManager {
    TTAdNative createAdNative(Context context);
}
