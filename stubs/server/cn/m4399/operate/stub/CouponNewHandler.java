package cn.m4399.operate.stub;

import org.json.JSONObject;

/**
 * The new-coupon popup (CouponManager, /openapiv2/gbcoupon-getNew.html), from the game key and
 * the user sent: an unknown game key or no state is refused (code 404 / 401); a user that has
 * seen a coupon (last_time sent) gets none (result null); otherwise one type-3 coupon of that
 * game with a cancel ("close") and a game-box ("jump-to-post-coupon") button, and "connects"
 * valid for an hour.
 */
class CouponNewHandler implements StubServer.Handler {
    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        String gameKey = request.params.get("game_key");
        JSONObject refused = refusal(request);
        if (refused != null) {
            return refused;
        }
        long expire = System.currentTimeMillis() / 1000 + 3600;
        JSONObject connects = new JSONObject().put("cmd", new JSONObject().put("expire", String.valueOf(expire)));
        JSONObject answer = new JSONObject().put("code", 200).put("message", "ok").put("connects", connects);
        String lastTime = request.params.get("last_time");
        if (lastTime != null && !lastTime.isEmpty()) {
            return answer.put("result", JSONObject.NULL);
        }
        JSONObject config = new JSONObject().put("title", "A coupon for " + gameKey)
                .put("btn_cancel", new JSONObject().put("name", "Later").put("func", "close"))
                .put("btn_ok", new JSONObject().put("name", "View in the game box").put("func", "jump-to-post-coupon"))
                .put("btn_x", new JSONObject());
        JSONObject coupon = new JSONObject().put("id", 501).put("quota", 10).put("type", 3)
                .put("name", "<b>10 off</b>").put("desc", "For orders from 50").put("config", config)
                .put("icon_type", 1).put("icon_title", "Exclusive");
        return answer.put("result", coupon);
    }

    /** A coupon request's refusal: an unknown game key (code 404) or no state (401); null for none. */
    static JSONObject refusal(StubServer.Request request) throws Exception {
        String state = request.params.get("state");
        if (!ConfigHandler.GAMES.containsKey(String.valueOf(request.params.get("game_key")))) {
            return new JSONObject().put("code", 404).put("message", "unknown game key");
        }
        if (state == null || state.isEmpty()) {
            return new JSONObject().put("code", 401).put("message", "not logged in");
        }
        return null;
    }
}
