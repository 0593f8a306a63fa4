package com.tencent.cloud.huiyansdkface.facelight.api;

import android.content.Context;

import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;

/**
 * Stand-in for the face SDK's entry (Tencent Cloud huiyansdkface). This build has no face
 * camera or verification service: a verification finishes at once without a result (null).
 */
public class WbCloudFaceVerifySdk {
    private static final WbCloudFaceVerifySdk INSTANCE = new WbCloudFaceVerifySdk();

    public static WbCloudFaceVerifySdk getInstance() {
        return INSTANCE;
    }

    public void startWbFaceVerifySdk(Context context, WbCloudFaceVerifyResultListener listener) {
        listener.onFinish(null);
    }
}
