package cn.m4399.operate.stub;

import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * abiLoad-get (FfmpegLibLoader): the download URL of the library for the ABI type sent and the md5
 * of the file FfmpegFileHandler serves there; isUpgrade is 1 unless the md5 sent is that one.
 * sign stays blank: a valid one needs the operator's private key.
 */
class FfmpegLibHandler implements StubServer.Handler {
    static final String FILE_PATH = "/openapiv2/abiLoad-file.html";

    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        String type = request.params.get("type");
        String md5 = md5(FfmpegFileHandler.body(type).toString().getBytes("UTF-8"));
        return new JSONObject()
                .put("code", 200)
                .put("message", "ok")
                .put("result", new JSONObject()
                        .put("md5", md5)
                        .put("url", "https://m.operate-api.example" + FILE_PATH + "?type=" + type)
                        .put("isUpgrade", md5.equals(request.params.get("md5")) ? 0 : 1)
                        .put("time", System.currentTimeMillis() / 1000)
                        .put("sign", ""));
    }

    static String md5(byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
        return String.format("%032x", new BigInteger(1, digest));
    }
}
