package cn.m4399.operate.stub;

import org.json.JSONObject;

/**
 * Whether the user has commented the game (CommentManager, /openapiv2/comment-check.html), from
 * the device and state sent: without both it is refused (code 400); a state starting with
 * "commented" has commented (result true), any other has not (result false).
 */
class CommentCheckHandler implements StubServer.Handler {
    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        String device = request.params.get("device");
        String state = request.params.get("state");
        if (device == null || device.isEmpty() || state == null || state.isEmpty()) {
            return new JSONObject().put("code", 400).put("message", "device and state required");
        }
        return new JSONObject().put("code", 200).put("message", "ok")
                .put("result", state.startsWith("commented"));
    }
}
