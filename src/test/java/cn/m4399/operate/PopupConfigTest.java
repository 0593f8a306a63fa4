/*
 * Builds one config JSON covering every popup kind and checks that PopupConfig.parse routes each
 * into its model. A type-4 item in pop_config becomes type4Popup, and a type-3 item joins
 * otherPopups under its id. Entries in other_popups become PopupFour, DialogModel or
 * FaceVerifyAccountInfo. The one shared button object checks that name, func and popup_id land as
 * text, action and target.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.faceverify.FaceVerifyAccountInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** PopupConfig.parse and PopupItem.parse fill the models that the dialogs read. */
@RunWith(RobolectricTestRunner.class)
public class PopupConfigTest {

    @Test
    public void parseFillsEveryPopupModel() throws Exception {
        JSONObject button = new JSONObject().put("name", "OK").put("func", "new_popups").put("popup_id", "next");
        // This item fills every field PopupItem reads, under JSON names that differ from the
        // model's (err_tips to errorTips, aut_link to authLink, show to visible), so each assert
        // checks one mapping.
        JSONObject item = new JSONObject().put("type", 4).put("title", "T").put("tips", "tip")
                .put("err_tips", "warn").put("err_tips_icon", 1).put("transparency", "0.3")
                .put("link", new JSONObject().put("name", "link").put("url", "https://u"))
                .put("aut_link", new JSONObject().put("name", "foreign").put("url", "https://f/%s"))
                .put("close_button", button)
                .put("switch_account_button", new JSONObject().put("name", "switch").put("func", "switch_account").put("show", true))
                .put("buttons", new JSONArray().put(new JSONObject().put("name", "review").put("url", "https://r")))
                .put("law_content", new JSONObject().put("content", "law"));
        // With verify_status and idcard_status both at 1, identityVerified is expected to be true
        // and interval to be read as 60.
        JSONObject data = new JSONObject().put("interval", 60).put("verify_status", 1).put("idcard_status", 1)
                .put("pop_config", new JSONArray().put(item)
                        .put(new JSONObject().put("type", 3).put("id", "a3").put("buttons", new JSONArray().put(button))))
                // An offline popup of another type is skipped, and so is a non-object entry:
                // the rest is still read.
                .put("offline", new JSONObject().put("type", 2))
                .put("other_popups", new JSONObject().put("bad", "x")
                        .put("four", new JSONObject().put("type", 1).put("buttons", new JSONArray().put(button)))
                        .put("five", new JSONObject().put("type", 5).put("link", new JSONObject().put("code", 7)))
                        .put("eight", new JSONObject().put("type", 8).put("buttons", new JSONArray().put(button))));

        PopupConfig config = new PopupConfig();
        config.parse(data);

        assertTrue(config.identityVerified);
        assertEquals(60, config.interval);
        assertNull(config.offlinePopup);
        assertEquals(4, config.otherPopups.size()); // four, five, eight and type 3 under its id
        // The entry under "four", of type 1, is read as a PopupFour whose positive button takes
        // func as action and popup_id as target.
        assertEquals("new_popups", ((PopupFour) config.otherPopups.get("four")).positiveButton().action);
        assertEquals("next", ((PopupFour) config.otherPopups.get("four")).positiveButton().target);
        assertEquals(7, ((DialogModel) config.otherPopups.get("five")).link.code);
        // The button's name lands as the text of FaceVerifyAccountInfo's firstButton.
        assertEquals("OK", ((FaceVerifyAccountInfo) config.otherPopups.get("eight")).firstButton.text);
        assertEquals("new_popups", ((AlertPopup) config.otherPopups.get("a3")).primaryButton.action);

        PopupItem popup = config.type4Popup;
        assertEquals("tip", popup.tips);
        assertEquals("warn", popup.errorTips);
        assertEquals(1, popup.errorTipsIcon);
        // transparency arrives as the string "0.3" and is parsed into a float.
        assertEquals(0.3f, popup.transparency, 0.001f);
        assertEquals("link", popup.link.text);
        assertEquals("https://f/%s", popup.authLink.url);
        // buttons is a JSON array, yet popup.buttons is a single object holding the first entry's
        // name.
        assertEquals("review", popup.buttons.name);
        assertEquals("law", popup.lawContent.content);
        assertEquals("next", popup.closeButton.target);
        assertTrue(popup.switchAccountButton.visible);
        assertEquals("switch_account", popup.switchAccountButton.action);
    }
}
