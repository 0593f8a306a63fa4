/*
 * Requests an OAuth login result from the operate API. It puts the device id, the user's state and
 * the stored login type (with a built-in default) into the request parameters and sends them. The
 * response is parsed into an OauthModel and handed to the callback, and the one-argument form uses
 * the account provider's current user.
 */
package cn.m4399.operate.extension.person;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.ApiRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * User login using oauth
 */
public class OAuthLogin {
    public static void login(Callback<OauthModel> callback) {
        login(AccountProvider.getInstance().getUser(), callback);
    }

    /** As login, for the given user's state. */
    public static void login(UserModel user, Callback<OauthModel> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", AccountProvider.getInstance().getDevice());
        params.put("state", user.state);
        params.put("source", Prefs.getString("key_login_type", "4399"));

        ApiRequest request = ApiRequest.create();
        request.url("https://m.operate-api.example/openapiv2/oauth.html");
        request.params(params);
        request.send(OauthModel.class, callback);
    }
}
