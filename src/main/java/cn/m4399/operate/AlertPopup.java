/*
 * Reads an alert popup's id, title and content, and its first two buttons, from JSON.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An alert popup: title, content and a primary and a secondary button.
 */
public class AlertPopup {
    public String popupId, title, content;
    /**
     * Both buttons exist from the start, so callers never get null, even when there is no buttons
     * array.
     */
    public ButtonInfo primaryButton = new ButtonInfo(), secondaryButton = new ButtonInfo();

    public void parse(JSONObject json) {
        popupId = json.optString("id");
        title = json.optString("title");
        content = json.optString("content");
        JSONArray buttons = json.optJSONArray("buttons");
        if (buttons != null) {
            // optJSONObject gives null for a missing index, and ButtonInfo.fromJson ignores null.
            // A one-button array therefore leaves the secondary button's fields null.
            primaryButton.fromJson(buttons.optJSONObject(0));
            secondaryButton.fromJson(buttons.optJSONObject(1));
        }
    }
}
