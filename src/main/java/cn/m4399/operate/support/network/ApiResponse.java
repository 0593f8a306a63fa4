/*
 * Holder for the parsed JSON answer that ApiRequest hands back when ApiResponse itself was
 * requested; only this package can create one.
 */
package cn.m4399.operate.support.network;

import org.json.JSONObject;

/**
 * The JSON answer of a request that is read without a ResponseParser.
 */
public class ApiResponse {
    private final JSONObject json;

    ApiResponse(JSONObject json) {
        this.json = json;
    }

    public JSONObject json() {
        return json;
    }
}
