package cn.m4399.operate.stub;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The web login's callback (LoginWebFragment, /openapi/oauth-callback.html): the user for a known
 * username and password; a user guarded by a captcha gets 103 (or 101 with the user) until the
 * captcha CAPTCHA comes, 104 for a wrong one; anything else code 401. A user without a bound
 * phone gets the bind-phone redirect ("connects"). USERS serves oauth.html and bindphone-check too.
 */
public class OauthCallbackHandler implements StubServer.Handler {
    public static final String CAPTCHA = "2468";
    public static final String PASSWORD = "secret";
    /** User name to {uid, phone bound, captcha code (0: none)}. */
    public static final Map<String, Object[]> USERS = new LinkedHashMap<>();

    static {
        USERS.put("tester", new Object[]{"10001", true, 0});
        USERS.put("guarded", new Object[]{"10002", false, 103});
        USERS.put("checked", new Object[]{"10003", true, 101});
    }

    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        Object[] user = USERS.get(request.params.get("username"));
        if (user == null || !PASSWORD.equals(request.params.get("password"))) {
            return new JSONObject().put("code", 401).put("message", "wrong user name or password");
        }
        String captcha = request.params.get("captcha");
        int captchaCode = (Integer) user[2];
        if (captchaCode != 0 && !CAPTCHA.equals(captcha)) {
            JSONObject result = new JSONObject().put("captcha_url", "https://m.4399api.com/openapi/captcha.png");
            if (captchaCode == 101) {
                result.put("user", user(request.params.get("username")));
            }
            return new JSONObject().put("code", captcha == null ? captchaCode : 104)
                    .put("message", captcha == null ? "enter the captcha" : "wrong captcha").put("result", result);
        }
        JSONObject answer = new JSONObject().put("code", 200).put("message", "ok")
                .put("result", user(request.params.get("username")));
        if (!(Boolean) user[1]) {
            answer.put("connects", new JSONObject().put("event", new JSONObject().put("type", "redirect")
                    .put("title", "Bind your phone")
                    .put("url", new JSONObject().put("type", "phone").put("value", "https://m.4399api.com/bindphone.html#/bind"))));
        }
        return answer;
    }

    /** The login answer's user of that name; its state is "state-" + uid. */
    static JSONObject user(String name) throws Exception {
        String uid = (String) USERS.get(name)[0];
        return new JSONObject().put("uid", uid).put("state", "state-" + uid).put("accessToken", "token-" + uid)
                .put("name", name).put("nick", name).put("accountType", "4399");
    }

    /** The name of the user with that state, null for none. */
    static String nameOf(String state) {
        for (Map.Entry<String, Object[]> entry : USERS.entrySet()) {
            if (("state-" + entry.getValue()[0]).equals(state)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
