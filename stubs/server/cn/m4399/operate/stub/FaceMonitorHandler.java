package cn.m4399.operate.stub;

import org.json.JSONObject;

/**
 * monitor.html (FaceMonitorReport): takes a face-verify report and answers with the action and
 * order number it received; a report without action is refused.
 */
class FaceMonitorHandler implements StubServer.Handler {
    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        String action = request.params.get("action");
        if (action == null || action.isEmpty()) {
            return new JSONObject().put("code", 400).put("message", "no action");
        }
        return new JSONObject().put("code", 200).put("message", "ok")
                .put("result", new JSONObject().put("action", action).put("orderNo", request.params.get("orderNo")));
    }
}
