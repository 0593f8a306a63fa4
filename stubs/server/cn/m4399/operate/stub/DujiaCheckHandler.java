package cn.m4399.operate.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The exclusive activation check (ActivationFlow, /openapiv2/dujia-check.html). It stands in for
 * an activation server, so it never allows the game: every device gets the intercept dialog's
 * content, button and countdown.
 */
class DujiaCheckHandler implements StubServer.Handler {
    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        JSONObject button = new JSONObject().put("name", "Get the game")
                .put("enter", new JSONObject().put("url", "https://m.openapi.example/dujia.html"));
        JSONObject result = new JSONObject().put("allow", false)
                .put("config", new JSONObject().put("content", "This game is not open on this device")
                        .put("buttons", new JSONArray().put(button)))
                .put("countdown", 60000);
        return new JSONObject().put("code", 200).put("message", "ok").put("result", result);
    }
}
