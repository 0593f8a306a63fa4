package cn.m4399.operate.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The exclusive activation check (ActivationFlow, /openapiv2/dujia-check.html), chosen by the
 * device sent: one starting with "intercept" is not allowed (the intercept dialog's content,
 * button and countdown), one starting with "check" is allowed but needs the check, any other
 * is allowed.
 */
class DujiaCheckHandler implements StubServer.Handler {
    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        String device = String.valueOf(request.params.get("device"));
        JSONObject result = new JSONObject();
        if (device.startsWith("intercept")) {
            JSONObject button = new JSONObject().put("name", "Get the game")
                    .put("enter", new JSONObject().put("url", "https://m.openapi.example/dujia.html"));
            result.put("allow", false)
                    .put("config", new JSONObject().put("content", "This game is not open on this device")
                            .put("buttons", new JSONArray().put(button)))
                    .put("countdown", 60000);
        } else {
            result.put("allow", true).put("need_check", device.startsWith("check"));
        }
        return new JSONObject().put("code", 200).put("message", "ok").put("result", result);
    }
}
