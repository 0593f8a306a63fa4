/*
 * Fills a notice popup from JSON with the plain texts, a link parsed by LinkConfig, and the first
 * two buttons as positive and negative.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A notice popup: title, content, a link and up to two buttons.
 */
public class DialogModel {
    public String popupId, title, content;
    public LinkConfig link = new LinkConfig();
    /**
     * These are final and always present, so positiveButton and negativeButton never return null.
     * Their fields stay null when the array lacks the entry.
     */
    private final ButtonInfo positive = new ButtonInfo(), negative = new ButtonInfo();

    public void fromJson(JSONObject json) {
        popupId = json.optString("id");
        title = json.optString("title");
        content = json.optString("content");
        link.fromJson(json.optJSONObject("link"));
        JSONArray buttons = json.optJSONArray("buttons");
        if (buttons != null) {
            positive.fromJson(buttons.optJSONObject(0));
            // The second entry is optional. A one-button array leaves the negative button unset.
            negative.fromJson(buttons.optJSONObject(1));
        }
    }

    public ButtonInfo positiveButton() {
        return positive;
    }

    public ButtonInfo negativeButton() {
        return negative;
    }

    @Override
    public String toString() {
        return "DialogModel{popupId='" + popupId + "', title='" + title + "'}";
    }
}
