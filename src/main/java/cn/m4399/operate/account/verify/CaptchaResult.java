/*
 * Holds the captcha text that CaptchaVerifier read from its input. The text is kept as typed and
 * may be empty.
 */
package cn.m4399.operate.account.verify;

/**
 * The captcha the user typed.
 */
public class CaptchaResult {
    private final String captcha;

    CaptchaResult(String captcha) {
        this.captcha = captcha;
    }

    public String getCaptcha() {
        return captcha;
    }
}
