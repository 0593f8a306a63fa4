/*
 * Holds the title, content, close button and single action button for the face-verification
 * reminder bubble, filled from JSON by parse.
 */
package cn.m4399.operate.faceverify;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 活体识别提醒气泡数据
 */
public class FaceVerifyNoticeInfo {

    /**
     * 消息标题
     */
    public String title;
    /**
     * 消息内容
     */
    public String content;
    /**
     * 关闭按钮
     */
    public FaceVerifyButton closeButton;
    /**
     * 按钮
     */
    public FaceVerifyButton button;

    /**
     * Both buttons are created fresh on every call, so they are non-null afterwards even when the
     * reply has no close_btn or buttons. Only the first buttons entry is used.
     */
    public void parse(JSONObject data) {

        data.optInt("only_first");
        title = data.optString("title");
        content = data.optString("content");

        closeButton = new FaceVerifyButton();
        JSONObject closeObject = data.optJSONObject("close_btn");

        if (closeObject != null) {
            closeButton.parse(closeObject);
        }

        JSONArray buttons = data.optJSONArray("buttons");
        button = new FaceVerifyButton();
        if (buttons != null && buttons.length() > 0) {
            button.parse(buttons.optJSONObject(0));
        }
    }
}
