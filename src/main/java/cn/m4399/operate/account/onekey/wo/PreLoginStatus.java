/*
 * Holds one parsed pre-login reply from the third-party SDK and decides whether it can still be
 * used. WoPreLoginHelper parses each raw JSON reply into this type, then checks isValid before
 * reusing the mobile number and access code.
 */
package cn.m4399.operate.account.onekey.wo;

import androidx.annotation.NonNull;

import org.json.JSONObject;

class PreLoginStatus {
    /**
     * A fresh instance keeps this non-zero code and an expiry of 0, so it is never valid;
     * refreshPreLogin relies on that.
     */
    int resultCode = 80104;
    String resultMsg;
    String accessCode;
    String mobile;

    private String traceId;
    String operatorType;
    private long expiredAt;
    private String msgId;

    static PreLoginStatus parse(String json) {
        PreLoginStatus status = new PreLoginStatus();
        try {
            JSONObject object = new JSONObject(json);
            status.resultCode = object.optInt("resultCode");
            status.resultMsg = object.optString("resultMsg");
            status.traceId = object.optString("traceId");
            status.operatorType = object.optString("operatorType");

            JSONObject data = object.optJSONObject("resultData");
            if (data != null) {
                status.accessCode = data.optString("accessCode");
                status.mobile = data.optString("mobile");
                // Expiry is local time plus the reply's expires seconds, or 180 if the field is
                // absent. A reply parsed at t ms without expires stays valid until t + 180000.
                // Without resultData, expiredAt stays 0.
                status.expiredAt = System.currentTimeMillis() + data.optLong("expires", 180) * 1000;
                status.msgId = data.optString("msgId");
            }
        } catch (Throwable e) {
            // A parse failure keeps any fields already read and replaces resultMsg with the
            // exception message. If the JSON itself cannot be read, resultCode stays at its
            // default.
            e.printStackTrace();
            status.resultMsg = e.getMessage();
        }

        return status;
    }

    boolean isValid() {
        return resultCode == 0 && System.currentTimeMillis() < expiredAt;
    }

    @NonNull
    @Override
    public String toString() {
        return "WoPreLoginStatus{" +
                "resultCode=" + resultCode +
                ", resultMsg='" + resultMsg + '\'' +
                ", accessCode='" + accessCode + '\'' +
                ", mobile='" + mobile + '\'' +
                ", traceId='" + traceId + '\'' +
                ", operatorType='" + operatorType + '\'' +
                ", expiredAt=" + expiredAt +
                ", msgId='" + msgId + '\'' +
                '}';
    }
}
