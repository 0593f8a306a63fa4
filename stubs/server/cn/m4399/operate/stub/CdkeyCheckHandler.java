package cn.m4399.operate.stub;

import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * The CD-key check (CdkeyActivation, /openapi/cdkey-check.html): code 100 when cd_key passes the
 * format rule (10 chars or more, the last one the first hex char of the MD5 of the rest) and sign
 * is the MD5 of "SIGN_KEY_PLACEHOLDER&cd_key=..&time=.."; 101 for a bad key, 102 for a bad sign.
 */
class CdkeyCheckHandler implements StubServer.Handler {
    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        String key = String.valueOf(request.params.get("cd_key"));
        String sign = md5("SIGN_KEY_PLACEHOLDER&cd_key=" + key + "&time=" + request.params.get("time"));
        if (key.length() < 10 || key.charAt(key.length() - 1) != md5(key.substring(0, key.length() - 1)).charAt(0)) {
            return new JSONObject().put("code", 101).put("message", "invalid cd key");
        }
        if (!sign.equals(request.params.get("sign"))) {
            return new JSONObject().put("code", 102).put("message", "bad sign");
        }
        return new JSONObject().put("code", 100).put("message", "activated");
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
