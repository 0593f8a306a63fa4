/*
 * Starts the face SDK for one user and token, then sends the outcome two ways. On finish, the SDK
 * result is converted once into FaceVerifyResult. That result is sent to the face monitor before
 * the listener hears its code, description and the caller's token. game is not used by the shown
 * code.
 */
package cn.m4399.operate;

import android.app.Activity;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

/**
 * Face verification of a user for a popup's token: the face SDK runs, its result goes to the
 * face-verify monitor (action "verify", the token as order number) and to the listener.
 */
public class RealNameApi {

    /**
     * The listener hears 200 for a verified face, else the error's code (421 / 422 when the SDK
     * gave no usable code), the error's description, and the token.
     */
    public static void verifyFace(Activity activity, String game, String uid, final String token, final FaceVerifyListener listener) {
        // The token is also what the monitor report carries for this user.
        final UserInfo user = new UserInfo(uid, token);
        WbCloudFaceVerifySdk.getInstance().startWbFaceVerifySdk(activity, new WbCloudFaceVerifyResultListener() {
            @Override
            public void onFinish(WbFaceVerifyResult verifyResult) {
                FaceVerifyResult result = FaceVerifyResult.fromVerifyResult(verifyResult);
                // The report is sent before the listener runs, so it goes out even if the listener
                // throws.
                FaceMonitorReport.create("verify", user).putParams(result.toMap()).send();
                // The listener gets the caller's token, not a value from the SDK result.
                listener.onResult(result.code, result.describeError(), token);
            }
        });
    }
}
