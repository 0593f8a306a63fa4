package cn.m4399.operate.stub;

import org.json.JSONObject;

/**
 * The bind-phone check (BindPhoneChecker, /openapiv2/bindphone-check.html): status 0 with a
 * token for a user without a bound phone, 1 for one with; an unknown uid or state gets code 401.
 */
class BindPhoneCheckHandler implements StubServer.Handler {
    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        String name = OauthCallbackHandler.nameOf(request.params.get("state"));
        if (name == null || !OauthCallbackHandler.USERS.get(name)[0].equals(request.params.get("uid"))) {
            return new JSONObject().put("code", 401).put("message", "not logged in");
        }
        boolean bound = (Boolean) OauthCallbackHandler.USERS.get(name)[1];
        return new JSONObject().put("code", 200).put("message", "ok").put("result", new JSONObject()
                .put("status", bound ? 1 : 0).put("token", bound ? "" : "bind-" + request.params.get("uid")));
    }
}
