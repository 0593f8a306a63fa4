/*
 * Holds URLs and display strings read from a JSON config object by parse(), including two button
 * dialog configs for download and upgrade prompts.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperateConfig {
    String apkDownloadUrl;
    String logoUrl;
    String cardUrl;
    public String loginTip;
    public String switchTip;
    String forumMsg;
    String giftBagMsg;
    String raidersMsg;
    String websiteMsg;
    String emptyDescription;
    String downloadAskMsg;
    String couponTip;

    DialogConfig downloadDialog;
    DialogConfig upgradeDialog;

    /**
     * org.json optString returns an empty string for missing keys, so present sections yield ""
     * rather than null for absent entries.
     */
    void parse(JSONObject cfg) {
        apkDownloadUrl = cfg.optString("apk_download_url");
        logoUrl = cfg.optString("logo");
        cardUrl = cfg.optString("card");

        JSONObject tips = cfg.optJSONObject("tips");
        // Without a tips object every tip field keeps its previous value, which is null on a fresh
        // instance.
        if (tips != null) {
            forumMsg = tips.optString("game_box_game_forum_msg");
            giftBagMsg = tips.optString("game_box_gift_bag_msg");
            raidersMsg = tips.optString("game_box_user_raiders_msg");
            websiteMsg = tips.optString("game_box_website_msg");
            emptyDescription = tips.optString("game_box_empty_description");
            downloadAskMsg = tips.optString("game_box_down_msg_ask");
            couponTip = tips.optString("game_box_coupon_tip");
            tips.optString("game_box_quit_title");
            tips.optString("game_box_qa");
            loginTip = tips.optString("game_box_login");
            switchTip = tips.optString("game_box_switch");
        }

        JSONObject versions = cfg.optJSONObject("mini_versions");
        if (versions != null) {
            versions.optString("default");
            versions.optString("welfare");
            versions.optString("chat");
        }

        // Both dialogs are always created, even when their JSON objects are absent, so callers get
        // an object with null fields instead of a null config.
        downloadDialog = new DialogConfig(cfg.optJSONObject("download"));
        upgradeDialog = new DialogConfig(cfg.optJSONObject("upgrade"));
    }

    static class DialogConfig {
        String tips;
        String title;
        String firstButtonName;
        String secondButtonName;

        DialogConfig(JSONObject cfg) {
            // A null cfg leaves title, tips and both button names null.
            if (cfg != null) {
                this.title = cfg.optString("title");
                this.tips = cfg.optString("tips");

                JSONArray buttons = cfg.optJSONArray("buttons");
                if (buttons != null) {
                    // Only the first two buttons are read. optJSONObject returns null for a
                    // missing index, so a one-button array leaves secondButtonName null.
                    JSONObject btn = buttons.optJSONObject(0);
                    if (btn != null) this.firstButtonName = btn.optString("name");

                    btn = buttons.optJSONObject(1);
                    if (btn != null) this.secondButtonName = btn.optString("name");
                }
            }
        }
    }
}
