/*
 * Holds everything the face-verification status dialog shows, filled from a JSON reply by parse: a
 * status code, title, content, an optional link and four buttons. The two-argument constructor
 * seeds the status, title and a default primary button from a FaceStatus. parse then overwrites
 * fields from the reply.
 */
package cn.m4399.operate.faceverify;

import android.text.TextUtils;

import cn.m4399.operate.support.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceVerifyInfo {
    /**
     * 状态, 取值见 FaceDetect.FaceStatus#getCode()
     */
    public int status = 4;
    /**
     * 是否仅限显示一次
     */
    public boolean onlyFirst;
    /**
     * 消息标题
     */
    public String title;
    /**
     * 链接
     */
    public FaceVerifyLink link = new FaceVerifyLink();
    /**
     * 消息内容
     */
    public String content;
    /**
     * 关闭按钮
     */
    public FaceVerifyButton closeButton = new FaceVerifyButton();
    /**
     * 切换账号按钮
     */
    public FaceVerifyButton changeAccount = new FaceVerifyButton();
    /**
     * 主按钮
     */
    public FaceVerifyButton primaryButton = new FaceVerifyButton();
    /**
     * 次按钮
     */
    public FaceVerifyButton secondaryButton = new FaceVerifyButton();

    public FaceVerifyInfo() {
    }

    public FaceVerifyInfo(int status, String title) {
        this.status = status;
        this.title = title;
        // Maintain status (code 0) gets a quit-game button with action exit_game. Any other status
        // gets the success action text with fv_exit_popup. A buttons array in the reply replaces
        // this default.
        primaryButton.text = ResourceUtils.getString(status == FaceDetect.FaceStatus.maintain.getCode() ? ResourceUtils.getStringId("m4399_ope_quit_game") : ResourceUtils.getStringId("m4399_ope_fv_status_success_action"));
        primaryButton.action = status == FaceDetect.FaceStatus.maintain.getCode() ? "exit_game" : "fv_exit_popup";
    }

    /**
     * A null object keeps the constructor defaults. Otherwise title and content are replaced even
     * when the reply lacks those keys. only_first counts as true only when it equals 1.
     */
    public void parse(JSONObject data) {
        if (data == null) return;

        int onlyFirst = data.optInt("only_first");
        this.onlyFirst = onlyFirst == 1;
        title = data.optString("title");
        content = data.optString("content");

        changeAccount.parse(data.optJSONObject("btn_change_account"));

        link.parse(data.optJSONObject("link"));

        closeButton.parse(data.optJSONObject("close_button"));


        JSONArray buttons = data.optJSONArray("buttons");
        if (buttons != null) {
            if (buttons.length() > 0) {
                primaryButton.parse(buttons.optJSONObject(0));
            }

            if (buttons.length() > 1) {
                secondaryButton.parse(buttons.optJSONObject(1));
            }
        }

        // The icon overrides the status that came from the key; for example, face_detect_fail sets
        // code 2 and face_detect sets limit (3). An empty or unknown icon keeps the current
        // status.
        String icon = data.optString("icon");

        if (!TextUtils.isEmpty(icon)) {
            switch (icon) {
                case "face_detect":
                    status = FaceDetect.FaceStatus.limit.getCode();
                    break;
                case "face_detect_fail":
                    status = FaceDetect.FaceStatus.fail.getCode();
                    break;
                case "face_detect_success":
                    status = FaceDetect.FaceStatus.success.getCode();
                    break;
                case "face_detect_maintain":
                    status = FaceDetect.FaceStatus.maintain.getCode();
                    break;
            }
        }

    }

    /**
     * Link shown under the status text; parse keeps only its url and name.
     */
    public static class FaceVerifyLink {
        public String url;
        public String name;

        private void parse(JSONObject data) {
            if (data == null) return;
            url = data.optString("url");
            name = data.optString("name");
            data.optInt("forums_id");
            data.optInt("tid", 0);
        }
    }
}
