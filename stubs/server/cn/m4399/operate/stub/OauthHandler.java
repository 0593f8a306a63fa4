package cn.m4399.operate.stub;

import org.json.JSONObject;

/**
 * The OAuth login by state (OAuthLogin, /openapiv2/oauth.html): the user whose state was sent,
 * with the login source as its account type; an unknown state gets code 401.
 */
class OauthHandler implements StubServer.Handler {
    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        String name = OauthCallbackHandler.nameOf(request.params.get("state"));
        if (name == null || request.params.get("device") == null) {
            return new JSONObject().put("code", 401).put("message", "state expired");
        }
        return new JSONObject().put("code", 200).put("message", "ok")
                .put("result", OauthCallbackHandler.user(name).put("accountType", request.params.get("source")));
    }
}
