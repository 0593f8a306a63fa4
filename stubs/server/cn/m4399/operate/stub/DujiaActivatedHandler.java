package cn.m4399.operate.stub;

import org.json.JSONObject;

/**
 * The activation report (ActivationFlow, /openapiv2/dujia-activated.html): code 200 with the
 * device and state it received.
 */
class DujiaActivatedHandler implements StubServer.Handler {
    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        return new JSONObject().put("code", 200).put("message", "ok")
                .put("result", new JSONObject().put("device", request.params.get("device"))
                        .put("state", request.params.get("state")));
    }
}
