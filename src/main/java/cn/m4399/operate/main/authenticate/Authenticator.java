/*
 * Sends the current user's uid, state and access token, with the device and the game key, in one
 * request and passes the answer to the listener. Only a successful request with code 200 yields
 * data: the answer's result object as JSON text. Every other case gives the code with null data.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;

import org.json.JSONObject;

import cn.m4399.operate.AuthenticateListener;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.network.ApiResponse;

/**
 * Asks the server to authenticate the current user for a web page (the user center's
 * "authenticate" call). The listener hears the answer's code and, for code 200, its result
 * object as JSON text; a failed request gives its code and no data. The code names no address
 * for the request: it is the path beside config-index.
 */
public class Authenticator {
    static final String URL = "https://m.openapi.example/openapiv2/authenticate-index.html";

    public void start(Activity activity, final AuthenticateListener listener) {
        // The user is read when start is called, so switching users afterwards does not change
        // this request.
        UserModel user = AccountProvider.instance().currentUser();
        ApiRequest request = ApiRequest.create();
        request.url(URL);
        request.param("uid", user.uid);
        request.param("state", user.state);
        request.param("access_token", user.accessToken);
        request.param("device", AccountProvider.instance().device());
        request.param("game_key", AppContext.getOptions().getGameKey());
        request.execute(new Callback<ApiResponse>() {
            @Override
            public void onResult(Result<ApiResponse> result) {
                // A 200 answer with no result object also gives null data.
                JSONObject data = result.isSuccess() && result.getCode() == 200
                        ? result.data().json().optJSONObject("result") : null;
                listener.onResult(result.getCode(), data == null ? null : data.toString());
            }
        });
    }
}
