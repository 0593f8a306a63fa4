/*
 * Holds the title, content and up to two buttons for the face-verification explanation dialog,
 * filled from a JSON object by parse.
 */
package cn.m4399.operate.faceverify;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 活体识别说明弹窗数据
 */
public class FaceVerifyAccountInfo {

    /**
     * 消息标题
     */
    public String title;
    /**
     * 消息内容
     */
    public String content;
    /**
     * 按钮
     */
    public FaceVerifyButton firstButton = new FaceVerifyButton(),
            secondButton = new FaceVerifyButton();

    /**
     * A null object leaves every field unchanged. A one-entry buttons array fills only
     * firstButton. Both buttons are created with the object, so they are never null.
     */
    public void parse(JSONObject data) {
        if (data == null) return;

        data.optInt("only_first");
        title = data.optString("title");
        content = data.optString("content");
        JSONArray buttons = data.optJSONArray("buttons");

        if (buttons != null) {
            if (buttons.length() > 0) {
                firstButton.parse(buttons.optJSONObject(0));
            }
            if (buttons.length() > 1) {
                secondButton.parse(buttons.optJSONObject(1));
            }
        }
    }
}
