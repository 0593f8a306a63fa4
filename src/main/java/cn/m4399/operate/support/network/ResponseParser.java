/*
 * The contract ApiRequest uses to turn a JSON answer into a typed result: the implementing object
 * itself, filled in by parse, is what the callback receives.
 */
package cn.m4399.operate.support.network;

import org.json.JSONObject;

/**
 * Reads one API answer: ApiRequest creates the class through its no-arg constructor, asks
 * isSuccess with the answer's "code" and, when that is true, hands it to parse.
 */
public interface ResponseParser {
    boolean isSuccess(int code, JSONObject json);

    void parse(JSONObject json);
}
