/*
 * Parses the visitor popup's title, content and first two buttons. Each button is kept in its own
 * ButtonInfo, filled from its index in the "buttons" array.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The visitor popup: title, content and a positive and a negative button.
 */
public class PopupFour {
    public String title, content;
    /**
     * The ButtonInfo objects are created once and filled in place, so references returned earlier
     * see later parses.
     */
    private final ButtonInfo positive = new ButtonInfo(), negative = new ButtonInfo();

    public void fromJson(JSONObject json) {
        title = json.optString("title");
        content = json.optString("content");
        JSONArray buttons = json.optJSONArray("buttons");
        if (buttons != null) {
            // Index 0 is always the positive button and 1 the negative; a missing index gives
            // optJSONObject null for ButtonInfo.fromJson.
            positive.fromJson(buttons.optJSONObject(0));
            negative.fromJson(buttons.optJSONObject(1));
        }
    }

    public String positiveText() {
        return positive.text;
    }

    public String negativeText() {
        return negative.text;
    }

    public ButtonInfo positiveButton() {
        return positive;
    }

    public ButtonInfo negativeButton() {
        return negative;
    }
}
