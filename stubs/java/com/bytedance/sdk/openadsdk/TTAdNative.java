package com.bytedance.sdk.openadsdk;

import java.util.List;

/**
 * Stand-in for the first ad SDK's (com.bytedance.sdk.openadsdk) TTAdNative: the ad loader.
 */
public interface TTAdNative {
    void loadBannerExpressAd(AdSlot adSlot, NativeExpressAdListener listener);

    interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }
}
