/*
 * A serializable user whose string fields all start empty. parse overwrites every field from a
 * JSON object, so a missing key becomes "" and level comes from "vipLevel", which is 0 when
 * absent. isValid needs both uid and state to be non-empty.
 */
package cn.m4399.operate.provider;

import android.text.TextUtils;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The logged-in user as the login responses give it. A model without uid or state is the
 * logged-out user.
 */
public class UserModel implements Serializable {
    public String uid = "";
    public String accessToken = "";
    public String state = "";
    public String avatar = "";
    public String nick = "";
    public String name = "";
    public String server = "";
    public String accountType = "";
    public int level;

    public void parse(JSONObject json) {
        uid = json.optString("uid");
        accessToken = json.optString("accessToken");
        state = json.optString("state");
        avatar = json.optString("avatar");
        nick = json.optString("nick");
        name = json.optString("name");
        server = json.optString("server");
        accountType = json.optString("accountType");
        // The JSON key is "vipLevel", not "level".
        level = json.optInt("vipLevel");
    }

    public boolean isValid() {
        // Both are needed: uid "123" with an empty state is still the logged-out user.
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(state);
    }
}
