/*
 * Response parser that treats code 200 as success and stores the whole answer object untouched.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

/**
 * A plain API answer: code 200 is success, and its data object is kept as it came.
 */
public class ReportEvent implements ResponseParser {
    private JSONObject data;

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // Only the code decides success; the JSON body is not inspected.
        return code == 200;
    }

    @Override
    public void parse(JSONObject json) {
        // The object is stored by reference; getData and json return the same instance.
        data = json;
    }

    public JSONObject getData() {
        return data;
    }

    public JSONObject json() {
        return data;
    }
}
