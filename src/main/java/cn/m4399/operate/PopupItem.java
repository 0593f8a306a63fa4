/*
 * Holds one custom popup parsed from JSON. It keeps the title, tips, error tips and icon, two link
 * configs, transparency, a close button, the first entry of a button list, a switch-account button
 * and law text. isSuccess uses JsonChecker to expect code 200 and a "result" key. parse replaces
 * every object field with a fresh instance before filling it, so none of them is null after parse,
 * even when its JSON key is absent.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

/**
 * 自定义弹窗
 */
public class PopupItem implements ResponseParser {

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        JsonChecker checker = new JsonChecker();
        checker.expect(200, "code");
        checker.resultKey("result");
        return checker.check(data);
    }

    /**
     * True only when only_first is 1.
     */
    public boolean onlyFirst;
    public String title, tips, errorTips;
    public int errorTipsIcon;
    public LinkConfig link, authLink;
    /**
     * Kept at 0.6 when transparency is absent or empty.
     */
    public float transparency = 0.6f;
    public ButtonInfo closeButton;
    public ButtonConfig buttons; // buttons[0]
    public SwitchAccountButton switchAccountButton;
    public LawContent lawContent;

    @Override
    public void parse(JSONObject result) {
        this.onlyFirst = result.optInt("only_first") == 1;
        String id = result.optString("id");
        String func = result.optString("child_func");

        this.title = result.optString("title");
        String funName = result.optString("funcname");
        String content = result.optString("content");
        this.tips = result.optString("tips", "");
        int sort = result.optInt("sort", 0);
        int type = result.optInt("type", 0);
        this.errorTipsIcon = result.optInt("err_tips_icon", 0);
        this.errorTips = result.optString("err_tips", "");

        // link config
        link = new LinkConfig();
        // The local shares the field's name, so the field is reached through this.
        JSONObject link = result.optJSONObject("link");
        if (link != null) {
            this.link.fromJson(link);
        }

        // authenticated
        authLink = new LinkConfig();
        JSONObject authLink = result.optJSONObject("aut_link");
        if (authLink != null) {
            this.authLink.fromJson(authLink);
        }

        String transparency = result.optString("transparency");
        if (!TextUtils.isEmpty(transparency)) {
            // A non-numeric string makes parseFloat throw NumberFormatException, which leaves
            // parse before the buttons and later fields are set.
            this.transparency = Float.parseFloat(transparency);
        }

        this.closeButton = new ButtonInfo();
        JSONObject close = result.optJSONObject("close_button");
        if (close != null) {
            this.closeButton.fromJson(close);
        }

        this.buttons = new ButtonConfig();
        JSONArray buttons = result.optJSONArray("buttons");
        if (buttons != null) {
            // Only index 0 is read. An empty array or a non-object entry gives null, and fromJson
            // then leaves name and url null.
            this.buttons.fromJson(buttons.optJSONObject(0));
        }

        this.switchAccountButton = new SwitchAccountButton();
        JSONObject switchAccountButton = result.optJSONObject("switch_account_button");
        if (switchAccountButton != null) {
            this.switchAccountButton.fromJson(switchAccountButton);
        }

        this.lawContent = new LawContent();
        JSONObject lawContent = result.optJSONObject("law_content");
        if (lawContent != null) {
            this.lawContent.fromJson(lawContent);
        }
    }

    /**
     * Null input leaves visible false and the base fields untouched.
     */
    public static class SwitchAccountButton extends ButtonInfo {
        public boolean visible;

        @Override
        public void fromJson(JSONObject buttonInfo) {
            if (buttonInfo == null) {
                return;
            }
            super.fromJson(buttonInfo);
            // optBoolean gives false when "show" is missing or not boolean-like.
            this.visible = buttonInfo.optBoolean("show");
        }
    }

    public static class LawContent {
        /**
         * Empty when law_content has no content key, but null when law_content itself is absent.
         */
        public String content;

        private void fromJson(JSONObject info) {
            if (info == null) {
                return;
            }

            this.content = info.optString("content", "");
            String title = info.optString("title", "");
            String url = info.optString("url", "");
            String linkTxt = info.optString("link_txt", "");
        }
    }

    public static class ButtonConfig {
        /**
         * name and url become empty strings when their keys are missing.
         */
        public String name, url;

        void fromJson(JSONObject buttons) {
            if (buttons == null) {
                return;
            }
            this.name = buttons.optString("name");
            String func = buttons.optString("func");
            String popupId = buttons.optString("popup_id", "");
            url = buttons.optString("url", "");
        }
    }
}
