package cn.m4399.operate.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The VIP monthly coupons (VipCouponManager, /openapiv2/gbcoupon-vipNew.html), from the game key
 * and the user sent: an unknown game key or no state is refused (code 404 / 401); a user that
 * sends the "connects" of an earlier answer gets none (result null); otherwise two coupons of
 * that game with a "close" and a "close_get" button, or with no config for the state "bare".
 */
class CouponVipHandler implements StubServer.Handler {
    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        String gameKey = request.params.get("game_key");
        JSONObject refused = CouponNewHandler.refusal(request);
        if (refused != null) {
            return refused;
        }
        JSONObject answer = new JSONObject().put("code", 200).put("message", "ok")
                .put("connects", new JSONObject().put("vip", gameKey));
        String connects = request.params.get("connects");
        if (connects != null && !connects.isEmpty()) {
            return answer.put("result", JSONObject.NULL);
        }
        JSONArray coupons = new JSONArray()
                .put(new JSONObject().put("id", "601").put("quota", 5).put("name", "VIP 5 off").put("desc", "Any order"))
                .put(new JSONObject().put("id", "602").put("quota", 20).put("name", "VIP 20 off").put("desc", "From 100"));
        JSONObject result = new JSONObject().put("coupons", coupons);
        if ("bare".equals(request.params.get("state"))) {
            return answer.put("result", result);
        }
        JSONObject config = new JSONObject().put("title", "<b>VIP coupons of " + gameKey + "</b>")
                .put("btn_cancel", new JSONObject().put("name", "Later").put("func", "close"))
                .put("btn_ok", new JSONObject().put("name", "Get").put("func", "close_get"))
                .put("btn_x", new JSONObject());
        return answer.put("result", result.put("config", config));
    }
}
