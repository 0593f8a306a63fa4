package cn.m4399.operate.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * faceDetect-index (FaceDetect.requestFaceDetect): the face-verify popup for the status sent as
 * "key" (maintain, success, fail, limit) in the scene sent as "type" (login, play, pay,
 * setting); another key or scene is refused.
 */
class FaceDetectHandler implements StubServer.Handler {
    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        String key = request.params.get("key");
        if (!Arrays.asList("login", "play", "pay", "setting").contains(request.params.get("type"))) {
            return new JSONObject().put("code", 400).put("message", "unknown scene");
        }
        JSONArray buttons = new JSONArray();
        String icon;
        if ("success".equals(key)) {
            icon = "face_detect_success";
            buttons.put(button("我知道了", "fv_exit_popup"));
        } else if ("fail".equals(key) || "limit".equals(key)) {
            icon = "fail".equals(key) ? "face_detect_fail" : "face_detect";
            buttons.put(button("重新识别", "face_detect")).put(button("退出游戏", "exit_game"));
        } else if ("maintain".equals(key)) {
            icon = "face_detect_maintain";
            buttons.put(button("退出游戏", "exit_game"));
        } else {
            return new JSONObject().put("code", 400).put("message", "unknown key " + key);
        }
        JSONObject result = new JSONObject()
                .put("title", "face " + key)
                .put("content", "scene " + request.params.get("type"))
                .put("icon", icon)
                .put("buttons", buttons)
                .put("btn_change_account", button("切换账号", "switch_account"))
                .put("link", new JSONObject().put("name", "有疑问？").put("url", "https://m.sdk-api.example/help"));
        return new JSONObject().put("code", 200).put("message", "ok").put("result", result);
    }

    private static JSONObject button(String name, String func) throws Exception {
        return new JSONObject().put("name", name).put("func", func);
    }
}
