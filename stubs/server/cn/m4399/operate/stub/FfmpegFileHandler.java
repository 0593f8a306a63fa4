package cn.m4399.operate.stub;

import org.json.JSONObject;

/**
 * The library file of abiLoad-get's URL. No FFmpeg build can be had here, so the file is this
 * JSON text naming the ABI type; loading it as a native library fails.
 */
class FfmpegFileHandler implements StubServer.Handler {

    static JSONObject body(String type) throws Exception {
        return new JSONObject().put("abiType", type).put("library", "stand-in, not a native library");
    }

    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        return body(request.params.get("type"));
    }
}
