/*
 * Copies one button's fields from JSON under fixed keys.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A popup button: its text, the action it runs (func: exit_popup, switch_account, new_popups ...),
 * the popup id that action targets and a url, read as PopupItem reads its buttons.
 */
public class ButtonInfo {
    public String text, action, target, url;

    public void fromJson(JSONObject json) {
        // A null object, as when the buttons array is shorter than expected, leaves every field as
        // it was, which is null for a new button.
        if (json == null) {
            return;
        }
        text = json.optString("name");
        action = json.optString("func");
        target = json.optString("popup_id");
        url = json.optString("url");
    }
}
