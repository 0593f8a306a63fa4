package cn.m4399.operate.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The anti-addiction check (AntiAddiction.check). After a popup's exit (exit_popup=1) the user
 * may play on: no popups. A guest (no uid) gets the real-name dialog (pop_config type 4) whose
 * close button exits the popup; a user at login gets an alert (type 3) whose button opens the
 * notice of other_popups, and the face-verify bubble (type 6); a user at play gets a bubble
 * (type 2) whose label opens its link. The buttons of both bubbles open the next bubble of
 * other_popups. Without a device the check is refused.
 */
class AntiCheckHandler implements StubServer.Handler {
    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        if (request.params.get("device") == null || request.params.get("device").isEmpty()) {
            return new JSONObject().put("code", 400).put("message", "no device");
        }
        JSONObject result = new JSONObject().put("interval", 0).put("token", "t-" + request.params.get("uid"));
        JSONArray popups = new JSONArray();
        result.put("pop_config", popups);
        if ("1".equals(request.params.get("exit_popup"))) {
            return answer(result);
        }
        String uid = request.params.get("uid");
        if (uid == null || uid.isEmpty()) {
            popups.put(new JSONObject().put("type", 4)
                    .put("title", "实名认证")
                    .put("tips", "游客模式")
                    .put("err_tips", "未实名")
                    .put("err_tips_icon", 1)
                    .put("transparency", "0.5")
                    .put("close_button", button("关闭", "exit_popup", "").put("url", "close"))
                    .put("switch_account_button", button("切换账号", "switch_account", "").put("show", true))
                    .put("buttons", new JSONArray().put(new JSONObject().put("name", "实名认证")
                            .put("url", "https://m.sdk-api.example/realname?uid=%s&token=%s&game=%s"))));
        } else if ("play".equals(request.params.get("scene"))) {
            popups.put(new JSONObject().put("type", 2).put("id", "bubble")
                    .put("content", "<a href=\"customonclick:box\">去游戏盒</a>")
                    .put("link", new JSONObject().put("name", "论坛").put("url", "https://bbs.example/thread").put("title", "论坛"))
                    .put("buttons", new JSONArray().put(button("下一条", "new_popups", "next"))));
            result.put("other_popups", new JSONObject().put("next", next()));
        } else {
            popups.put(new JSONObject().put("type", 3).put("id", "alert")
                    .put("title", "游戏时间提醒").put("content", "今日游戏时间已用完")
                    .put("buttons", new JSONArray().put(button("查看", "new_popups", "notice"))
                            .put(button("退出游戏", "exit_game", ""))));
            popups.put(new JSONObject().put("type", 6).put("title", "人脸识别提醒").put("content", "请完成人脸识别")
                    .put("close_btn", new JSONObject().put("name", "关闭"))
                    .put("buttons", new JSONArray().put(button("下一条", "new_popups", "next"))));
            result.put("other_popups", new JSONObject().put("notice", new JSONObject().put("type", 5)
                    .put("title", "公告").put("content", "防沉迷说明")
                    .put("buttons", new JSONArray().put(button("知道了", "exit_popup", ""))))
                    .put("next", next()));
        }
        return answer(result);
    }

    private static JSONObject next() throws Exception {
        return new JSONObject().put("type", 2).put("id", "next").put("content", "第二条");
    }

    private static JSONObject answer(JSONObject result) throws Exception {
        return new JSONObject().put("code", 200).put("message", "ok").put("result", result);
    }

    private static JSONObject button(String name, String func, String popupId) throws Exception {
        return new JSONObject().put("name", name).put("func", func).put("popup_id", popupId);
    }
}
