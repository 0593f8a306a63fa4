package cn.m4399.operate.stub;

import org.json.JSONObject;

/**
 * authenticate-index (main.authenticate.Authenticator): a user sent with uid and state gets
 * a ticket made of both, for the game key sent; without them the request is refused.
 */
class AuthenticateHandler implements StubServer.Handler {
    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        String uid = request.params.get("uid");
        String state = request.params.get("state");
        if (uid == null || uid.isEmpty() || state == null || state.isEmpty()) {
            return new JSONObject().put("code", 403).put("message", "not logged in");
        }
        return new JSONObject().put("code", 200).put("message", "ok").put("result", new JSONObject()
                .put("uid", uid).put("game_key", request.params.get("game_key"))
                .put("ticket", "ticket-" + uid + "-" + state));
    }
}
