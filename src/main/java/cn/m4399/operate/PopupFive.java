/*
 * Parses a one-button tip popup. Only the first entry of "buttons" is read; without it, buttonText
 * and nextKey stay null.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A tip popup: title, content and one button; nextKey is the popup id (the button's popup_id)
 * shown after the tip closes.
 */
public class PopupFive {
    public String title, content, buttonText, nextKey;

    public void parse(JSONObject json) {
        title = json.optString("title");
        content = json.optString("content");
        JSONArray buttons = json.optJSONArray("buttons");
        // A missing buttons array and an empty one are handled alike.
        JSONObject button = buttons == null ? null : buttons.optJSONObject(0);
        if (button != null) {
            buttonText = button.optString("name");
            nextKey = button.optString("popup_id");
        }
    }
}
