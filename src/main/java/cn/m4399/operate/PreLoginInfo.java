/*
 * Parses the telecom pre-login JSON and keeps its code, message and expiry time. isValid needs
 * both code 0 and an unexpired time, so an answer without resultData never counts as valid.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The telecom SDK's pre-login answer: its code, message and how long it holds (expires, in
 * seconds, 180 by default).
 */
class PreLoginInfo {
    /**
     * The default stays only when the text fails to parse; a parsed object without resultCode sets
     * code to 0.
     */
    int code = 80104;
    String message;
    private long expiredAt;

    static PreLoginInfo parse(String json) {
        PreLoginInfo info = new PreLoginInfo();
        try {
            JSONObject object = new JSONObject(json);
            info.code = object.optInt("resultCode");
            info.message = object.optString("resultMsg");
            JSONObject data = object.optJSONObject("resultData");
            if (data != null) {
                // The expiry is measured from parse time; expires 180 gives now plus 180000 ms.
                info.expiredAt = System.currentTimeMillis() + data.optLong("expires", 180) * 1000;
            }
        } catch (Exception e) {
            // On a parse error, code keeps its default and expiredAt stays 0.
            info.message = e.getMessage();
        }
        return info;
    }

    boolean isValid() {
        return code == 0 && System.currentTimeMillis() < expiredAt;
    }
}
