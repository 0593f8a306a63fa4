/*
 * Holds one popup link parsed from server JSON; code 0, also the default, means no route.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A link of a popup: its text and page url, the title of that page, and the game-box route
 * (code and extra) that opens it in the game box app; code 0 means no route.
 */
public class LinkConfig {
    public String text, url, title, extra;
    public int code;

    public void fromJson(JSONObject json) {
        // A null object leaves every field as it was, null strings and code 0 on a new instance.
        if (json == null) {
            return;
        }
        // The link text comes from the "name" key; missing string keys become empty strings via
        // optString.
        text = json.optString("name");
        url = json.optString("url");
        title = json.optString("title");
        code = json.optInt("code");
        extra = json.optString("extra");
    }
}
