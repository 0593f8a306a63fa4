/*
 * Fills a bubble popup's fields from JSON and hands the link and the first button to their own
 * parsers.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A bubble popup: title, content (whose a-labels are URL actions), a close text, the link that a
 * dispatched label opens, and one action button.
 */
public class BubbleModel {
    public String popupId, title, content, closeText;
    public LinkConfig link = new LinkConfig();
    public ButtonInfo button = new ButtonInfo();

    public void fromJson(JSONObject json) {
        popupId = json.optString("id");
        title = json.optString("title");
        content = json.optString("content");
        JSONObject close = json.optJSONObject("close_button");
        // Without a close_button object, closeText stays null. The other texts become empty
        // strings through optString instead.
        closeText = close == null ? null : close.optString("name");
        link.fromJson(json.optJSONObject("link"));
        JSONArray buttons = json.optJSONArray("buttons");
        if (buttons != null) {
            // Only the first entry of the array is read. Any further buttons are ignored.
            button.fromJson(buttons.optJSONObject(0));
        }
    }

    @Override
    public String toString() {
        // Only the id and the title are printed.
        return "BubbleModel{popupId='" + popupId + "', title='" + title + "'}";
    }
}
