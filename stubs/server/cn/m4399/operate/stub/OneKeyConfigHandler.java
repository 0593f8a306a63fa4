package cn.m4399.operate.stub;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The one-key login client config (ClientConfigLoader, /user/sdk/android/v1.0/oneKey-config.html):
 * code 400 without clientId, packageName or sign; else code 100 with the config of that client
 * (telecom app id and secret, login address, telecom provider list). The real server encrypts the
 * config with a DES key that the code leaves blank, so the stand-in sends it only Base64-coded.
 */
class OneKeyConfigHandler implements StubServer.Handler {
    static final String PATH = "/user/sdk/android/v1.0/oneKey-config.html";

    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        String clientId = request.params.get("clientId");
        String pkg = request.params.get("packageName");
        if (isEmpty(clientId) || isEmpty(pkg) || isEmpty(request.params.get("sign"))) {
            return new JSONObject().put("code", 400).put("message", "clientId, packageName and sign needed");
        }
        JSONObject config = new JSONObject()
                .put("app", new JSONObject().put("tianyi", new JSONObject()
                        .put("appId", "ct-" + clientId).put("secret", "ct-secret-" + pkg)))
                .put("api", new JSONObject().put("tianyi", "https://login.example" + OneKeyLoginHandler.PATH))
                .put("provider", new JSONObject().put("tianyi", new JSONArray().put("tianyi")));
        String coded = Base64.encodeToString(config.toString().getBytes("UTF-8"), Base64.NO_WRAP);
        return new JSONObject().put("code", 100).put("result", new JSONObject().put("config", coded));
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
