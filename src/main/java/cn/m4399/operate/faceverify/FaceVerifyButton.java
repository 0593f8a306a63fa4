/*
 * Holds one button of a face-verify popup, filled from its JSON by parse; missing keys become
 * empty strings.
 */
package cn.m4399.operate.faceverify;

import org.json.JSONObject;

/**
 * A face-verify popup button: text, action (func), the popup id it targets and the face-verify
 * token that a face_detect action passes on.
 */
public class FaceVerifyButton {
    public String text, action, target, token;

    /**
     * Null data leaves every field unchanged.
     */
    public void parse(JSONObject data) {
        if (data == null) return;
        // Each non-null object overwrites all four fields, so a reused button keeps nothing from
        // an earlier parse.
        text = data.optString("name");
        action = data.optString("func");
        target = data.optString("popup_id");
        token = data.optString("token");
    }
}
