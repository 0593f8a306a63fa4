package cn.m4399.operate.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The telecom SDK's log upload (cn.com.chinatelecom.account.a.c, /log/upload): the body is the
 * URL-encoded JSON array of logs (the stand-in encrypts nothing). code 0 with the count when it
 * holds a non-empty array, code 1 otherwise.
 */
class CtLogHandler implements StubServer.Handler {
    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        for (String body : request.params.keySet()) {
            try {
                JSONArray logs = new JSONArray(body);
                if (logs.length() > 0) {
                    return new JSONObject().put("code", 0).put("count", logs.length());
                }
            } catch (Exception e) {
                // not the log array
            }
        }
        return new JSONObject().put("code", 1).put("message", "no logs");
    }
}
