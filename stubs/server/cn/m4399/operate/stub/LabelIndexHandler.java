package cn.m4399.operate.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Labels (LoginPopup, /openapiv2/label-index.html): the texts of the "sdk_login_popup" label for
 * a device; other keys get code 404.
 */
class LabelIndexHandler implements StubServer.Handler {
    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        if (!"sdk_login_popup".equals(request.params.get("key")) || request.params.get("device") == null) {
            return new JSONObject().put("code", 404).put("message", "no such label");
        }
        String state = request.params.get("state");
        return new JSONObject().put("code", 200).put("message", "ok").put("result", new JSONObject()
                .put("title", "Log in again")
                .put("content", state == null || state.isEmpty() ? "Please log in" : "Your login has expired")
                .put("buttons", new JSONArray().put(new JSONObject().put("name", "Log in").put("func", "login"))));
    }
}
