package cn.m4399.operate.stub;

import org.json.JSONObject;

/**
 * The stats pixel (TrackingReporter.report): answers with the parameters it received.
 */
class StatsPixelHandler implements StubServer.Handler {
    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        return new JSONObject()
                .put("code", 200)
                .put("message", "ok")
                .put("result", new JSONObject(request.params));
    }
}
