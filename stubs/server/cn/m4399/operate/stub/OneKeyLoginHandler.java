package cn.m4399.operate.stub;

import org.json.JSONObject;

/**
 * The one-key login request (LoginRequester, at the login address of the client config; the
 * stand-in's config names this path): code 401 without the carrier's token (accessToken, or
 * accessCode and authCode), 400 without clientId, packageName or sign; else code 100 with the
 * user of that token (uid and state derived from it, nick the username sent).
 */
class OneKeyLoginHandler implements StubServer.Handler {
    static final String PATH = "/user/sdk/android/v1.0/oneKey-login.html";

    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        String token = request.params.get("accessToken");
        if (OneKeyConfigHandler.isEmpty(token)) {
            String code = request.params.get("accessCode");
            String auth = request.params.get("authCode");
            token = OneKeyConfigHandler.isEmpty(code) || OneKeyConfigHandler.isEmpty(auth) ? null : code + auth;
        }
        if (token == null) {
            return new JSONObject().put("code", 401).put("message", "not signed in");
        }
        for (String key : new String[]{"clientId", "packageName", "sign"}) {
            if (OneKeyConfigHandler.isEmpty(request.params.get(key))) {
                return new JSONObject().put("code", 400).put("message", key + " needed");
            }
        }
        String uid = String.valueOf(Math.abs((long) token.hashCode()));
        JSONObject user = new JSONObject().put("uid", uid).put("state", "state-" + uid)
                .put("accessToken", "token-" + uid).put("nick", request.params.get("username"))
                .put("accountType", request.params.get("service"));
        return new JSONObject().put("code", 100).put("message", "ok").put("result", user);
    }
}
