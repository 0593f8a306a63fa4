package cn.m4399.operate.stub;

import org.json.JSONObject;

/**
 * The CD-key check (CdkeyActivation, /openapi/cdkey-check.html). It stands in for a licence
 * server, so it activates no key: every request is refused.
 */
class CdkeyCheckHandler implements StubServer.Handler {
    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        return new JSONObject().put("code", 403).put("message", "not activated");
    }
}
