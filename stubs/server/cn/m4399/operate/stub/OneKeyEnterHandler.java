package cn.m4399.operate.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The extra login labels (QuickLoginLabels, /openapiv2/oauth-oneKeyEnter.html): code 400 without
 * device; else code 200 with two buttons when top_bar is 1 (none otherwise), agreement_checked 1
 * for a user that has a state (has logged in before) and the agreements.
 */
class OneKeyEnterHandler implements StubServer.Handler {
    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        if (OneKeyConfigHandler.isEmpty(request.params.get("device"))) {
            return new JSONObject().put("code", 400).put("message", "device needed");
        }
        JSONArray buttons = new JSONArray();
        if ("1".equals(request.params.get("top_bar"))) {
            buttons.put(new JSONObject().put("name", "账号登录").put("url", "https://login.example/account.html"))
                    .put(new JSONObject().put("name", "手机登录").put("url", "https://login.example/phone.html"));
        }
        JSONObject result = new JSONObject()
                .put("buttons", buttons)
                .put("agreement_checked", OneKeyConfigHandler.isEmpty(request.params.get("state")) ? 0 : 1)
                .put("privacies", new JSONArray()
                        .put(new JSONObject().put("title", "用户协议").put("url", "https://login.example/agreement.html")));
        return new JSONObject().put("code", 200).put("result", result);
    }
}
