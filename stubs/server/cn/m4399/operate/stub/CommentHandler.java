package cn.m4399.operate.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The comment prompt's config (CommentManager, /openapiv2/comment.html): for a device and a user
 * state the "auto" prompt of type 2 (a one-day cycle, 3 shows a day, 2 not-prompt days, the
 * close icon and the top / negative / positive buttons) and the toast texts; without device or
 * state, or for another type, result false.
 */
class CommentHandler implements StubServer.Handler {
    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        String device = request.params.get("device");
        String state = request.params.get("state");
        if (device == null || device.isEmpty() || state == null || state.isEmpty()
                || !"2".equals(request.params.get("type"))) {
            return new JSONObject().put("code", 200).put("message", "no prompt").put("result", false);
        }
        JSONArray buttons = new JSONArray()
                .put(new JSONObject().put("name", "Comment in the game center").put("func", "comment"))
                .put(new JSONObject().put("name", "Not now").put("func", "not_prompt"))
                .put(new JSONObject().put("name", "Later").put("func", "later"));
        JSONObject auto = new JSONObject().put("times", 3).put("total_times", 2).put("cycle", 1)
                .put("content", "Enjoying the game? Tell us in the game center.")
                .put("btn_x", new JSONObject()).put("buttons", buttons);
        return new JSONObject().put("code", 200).put("message", "ok").put("result", true)
                .put("auto", auto)
                .put("comment", new JSONObject().put("not_comment", "No comment found")
                        .put("comment_success", "Thanks for your comment"));
    }
}
