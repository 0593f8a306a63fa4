package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the first ad SDK's (com.bytedance.sdk.openadsdk) TTAdSdk. It reaches no network:
 * a banner load answers no fill (error 20001) on the main thread, unless a test put an ad for
 * the slot's code id in TEST_FILL.
 */
public class TTAdSdk {
    /**
     * Test-only: the ad a load with that code id delivers once. Empty in a real run.
     */
    public static final Map<String, TTNativeExpressAd> TEST_FILL = new HashMap<>();

    public static TTAdManager getAdManager() {
        return new TTAdManager() {
            @Override
            public TTAdNative createAdNative(Context context) {
                return new TTAdNative() {
                    @Override
                    public void loadBannerExpressAd(AdSlot adSlot, final NativeExpressAdListener listener) {
                        final TTNativeExpressAd ad = TEST_FILL.remove(adSlot.getCodeId());
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (ad == null) {
                                    listener.onError(20001, "no ad");
                                } else {
                                    listener.onNativeExpressAdLoad(Collections.singletonList(ad));
                                }
                            }
                        });
                    }
                };
            }
        };
    }
}
