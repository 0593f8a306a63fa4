/*
 * Checks with the server whether the current user must bind a phone and reports a status and token
 * to a listener. CheckStatus accepts an answer only when its code is 200 and it carries a result;
 * it then reads the status and token. A rejected answer or a failed request reaches the listener
 * as -1 with a null token.
 */
package cn.m4399.operate.main.bindphone;

import org.json.JSONObject;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.StatusListener;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.network.ResponseParser;

/**
 * Asks the server whether the current user still has to bind a phone (bindphone-check: device,
 * uid, state). The listener hears the answer's status (0: the phone is to be bound) and token,
 * or -1 and no token when the check fails.
 */
public class BindPhoneChecker {
    static final String CHECK_URL = "https://m.4399api.com/openapiv2/bindphone-check.html";

    public static void check(final StatusListener listener) {
        UserModel user = AccountProvider.getInstance().getUser();
        ApiRequest request = ApiRequest.get();
        request.url(CHECK_URL);
        request.param("device", AccountProvider.getInstance().getDeviceId());
        request.param("uid", user.uid);
        request.param("state", user.state);
        request.execute(CheckStatus.class, new Callback<CheckStatus>() {
            @Override
            public void onResult(Result<CheckStatus> result) {
                if (result.isSuccess()) {
                    listener.onStatus(result.data().status, result.data().token);
                } else {
                    listener.onStatus(-1, null);
                }
            }
        });
    }

    private static class CheckStatus implements ResponseParser {
        int status;
        String token;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            JsonChecker checker = new JsonChecker();
            checker.expect(200, "code");
            checker.require("result");
            return checker.check(json);
        }

        @Override
        public void parse(JSONObject json) {
            // A missing status gives -1, the same value the listener gets on failure, so the two
            // cannot be told apart.
            status = json.optInt("status", -1);
            // The null default means a missing token reaches the listener as null, not as an empty
            // string.
            token = json.optString("token", null);
        }
    }
}
