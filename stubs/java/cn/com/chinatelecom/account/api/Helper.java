package cn.com.chinatelecom.account.api;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Stand-in for the telecom account SDK's crypto helper (cn.com.chinatelecom.account.api.Helper).
 * The SDK's keys are not part of this code, so the stand-in encrypts nothing: eneulret only
 * Base64-codes the text (a.c.a decodes it), dneulret gives the bytes back, guulam the text.
 */
public class Helper {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String eneulret(String text) {
        return Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
    }

    public static byte[] dneulret(byte[] data) {
        return data;
    }

    public static String guulam(Context context, String text) {
        return text;
    }
}
