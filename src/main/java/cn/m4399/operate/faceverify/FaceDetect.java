/*
 * Sends a face-detection request for the current account and turns the reply into a FaceVerifyInfo
 * for the caller, or shows a quit-game warning when the request fails. The request carries the
 * device, the user's state, and the caller's key and type. The key also names a FaceStatus
 * constant, whose code and localized message seed the FaceVerifyInfo before the reply body is
 * parsed over it. FaceStatus gives each outcome the numeric code that FaceVerifyInfo and
 * FaceVerifyStatusDialog compare against, and Scene lists labelled contexts for verification.
 */
package cn.m4399.operate.faceverify;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.ReportEvent;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.SdkVersion;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.support.ui.ConfirmDialog;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.network.ApiRequest;

import java.util.HashMap;
import java.util.Map;

public class FaceDetect {

    /**
     * Builds the parameters, posts them and handles the reply in the request callback. The
     * caller's callback is invoked only on success; a failure ends in the warning dialog instead.
     * The optional dialog passed in is dismissed after either outcome.
     */
    public static void requestFaceDetect(final DialogInterface dialog, final String key, final String type, final Callback<FaceVerifyInfo> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", AccountProvider.getInstance().getDevice());
        params.put("state", AccountProvider.getInstance().getUser().state);
        params.put("key", key);
        params.put("type", type);

        ApiRequest request = ApiRequest.create();
        request.url("https://m.sdk-api.example/openapiv2/faceDetect-index.html");
        request.params(params);
        request.request(ReportEvent.class, new Callback<ReportEvent>() {

            @Override
            public void onResult(Result<ReportEvent> result) {
                // The key must match a FaceStatus constant name exactly, so "fail" gives code 2
                // and the fail message. Any other string makes valueOf throw
                // IllegalArgumentException inside this callback.
                int status = FaceStatus.valueOf(key).getCode();
                String title = FaceStatus.valueOf(key).getMessage();

                // These are defaults: parse can replace the title, and through the icon field also
                // the status.
                FaceVerifyInfo info = new FaceVerifyInfo(status, title);

                if (result.isSuccess()) {
                    info.parse(result.getData().getData());

                    callback.onResult(new Result<>(Result.SUCCESS, info));
                } else {
                    // The single button only quits the game, and the caller's callback is never
                    // reached on this path.
                    Activity activity = AccountProvider.getInstance().getActivity();
                    BaseDialog.DialogConfig config = new BaseDialog.DialogConfig();
                    config.setTitle(ResourceUtils.getStringId("m4399_ope_warning"));
                    config.setSingleButton(ResourceUtils.getStringId("m4399_ope_quit_game"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SdkVersion.exitGame(AccountProvider.getInstance().getActivity());
                        }
                    });

                    int message = ResourceUtils.getStringId("m4399_ope_anti_error");
                    new ConfirmDialog(activity, config, message).show();
                }

                // Runs after the result is handled, so on success the caller's callback runs
                // before the dialog closes.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * getCode values 0 to 3 are stored in FaceVerifyInfo.status. getMessage looks up a localized
     * string on every call.
     */
    public enum FaceStatus {
        maintain("maintain") {
            @Override
            public String getMessage() {
                return ResourceUtils.getString(ResourceUtils.getStringId("m4399_ope_fv_status_maintain"));
            }

            @Override
            public int getCode() {
                return 0;
            }
        },
        success("success") {
            @Override
            public String getMessage() {
                return ResourceUtils.getString(ResourceUtils.getStringId("m4399_ope_fv_status_success"));
            }

            @Override
            public int getCode() {
                return 1;
            }
        },
        fail("fail") {
            @Override
            public String getMessage() {
                return ResourceUtils.getString(ResourceUtils.getStringId("m4399_ope_fv_status_fail"));
            }

            @Override
            public int getCode() {
                return 2;
            }
        },
        limit("limit") {
            @Override
            public String getMessage() {
                return ResourceUtils.getString(ResourceUtils.getStringId("m4399_ope_fv_status_limit"));
            }

            @Override
            public int getCode() {
                return 3;
            }
        };

        FaceStatus(String type) {
        }

        public abstract String getMessage();

        public abstract int getCode();
    }

    /**
     * 活体识别场景
     */
    public enum Scene {
        /**
         * Each constant's label equals its own name.
         */
        login("login"), play("play"), pay("pay"), setting("setting");

        public final String label;

        Scene(String label) {
            this.label = label;
        }
    }
}
