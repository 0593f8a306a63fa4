/*
 * Parses the telecom SDK's JSON answer into a code, a message and the two codes used for login. A
 * parse failure is kept in the result, not thrown.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The telecom SDK's auth page answer: its code and message and, on success (0), the codes the
 * login request sends.
 */
class CtAuthResult {
    String accessCode;
    String authCode;
    /**
     * Only a failed parse keeps 80104. Once the text parses, optInt reads a missing resultCode as
     * 0.
     */
    private int code = 80104;
    private String message;

    static CtAuthResult parse(String json) {
        CtAuthResult result = new CtAuthResult();
        try {
            JSONObject object = new JSONObject(json);
            // optString and optJSONObject never throw, so only the JSONObject constructor can
            // reach the catch.
            result.code = object.optInt("resultCode");
            result.message = object.optString("resultMsg");
            JSONObject data = object.optJSONObject("resultData");
            if (data != null) {
                result.accessCode = data.optString("accessCode");
                result.authCode = data.optString("authCode");
            }
        } catch (Exception e) {
            // A null or malformed string lands here. The exception's message is kept and
            // accessCode and authCode stay null.
            result.message = e.getMessage();
        }
        return result;
    }

    boolean isSuccess() {
        return code == 0;
    }

    int getCode() {
        return code;
    }

    String getMessage() {
        return message;
    }

    @NonNull
    @Override
    public String toString() {
        return "CtAuthResult{code=" + code + ", message='" + message + "'}";
    }
}
