/*
 * Records a captcha demand for CaptchaVerifier to show. The message comes from the caller and the
 * image URL from the JSON, and the class is Serializable so it can travel in a Bundle.
 */
package cn.m4399.operate.account.verify;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A login answer's demand for a captcha: the server's message and the captcha image.
 */
public class VerifyModel implements Serializable {
    String message;
    String captchaUrl;

    public void parse(JSONObject json, String message) {
        this.message = message;
        // A missing captcha_url key leaves an empty URL rather than null.
        captchaUrl = json.optString("captcha_url");
    }
}
