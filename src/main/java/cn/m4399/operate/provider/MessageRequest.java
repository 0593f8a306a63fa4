/*
 * fetch reads the current user and device id from the provider at call time and sends them, with
 * the game key, as a GET request. The parsed ReportEvent, or the failure, goes straight to the
 * caller's callback.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.ReportEvent;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.ApiRequest;

/**
 * Asks for the current user's latest message; the answer's "id" tells the user center whether
 * it is unread (the red dot). The code names no address for the request: it is the path beside
 * config-index.
 */
public class MessageRequest {
    static final String URL = "https://m.openapi.example/openapiv2/message-index.html";

    public void fetch(Callback<ReportEvent> callback) {
        UserModel user = AccountProvider.instance().currentUser();
        ApiRequest request = ApiRequest.get();
        request.url(URL);
        // A logged-out user sends an empty uid and state, because the model's fields start as
        // empty strings.
        request.param("uid", user.uid);
        request.param("state", user.state);
        request.param("device", AccountProvider.instance().device());
        request.param("game_key", AppContext.getOptions().getGameKey());
        request.execute(ReportEvent.class, callback);
    }
}
