package cn.m4399.operate.stub;

import org.json.JSONObject;

/**
 * message-index (provider.MessageRequest): the latest message of the user sent as "uid", whose
 * id is "message-" + uid; without a user the request is refused.
 */
class MessageHandler implements StubServer.Handler {
    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        String uid = request.params.get("uid");
        if (uid == null || uid.isEmpty()) {
            return new JSONObject().put("code", 401).put("message", "not logged in");
        }
        return new JSONObject().put("code", 200).put("message", "ok")
                .put("result", new JSONObject().put("id", "message-" + uid));
    }
}
