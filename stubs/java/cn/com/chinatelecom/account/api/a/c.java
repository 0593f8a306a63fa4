package cn.com.chinatelecom.account.api.a;

import android.util.Base64;

/**
 * Stand-in for the telecom account SDK's decoder (cn.com.chinatelecom.account.api.a.c): Base64
 * text to bytes.
 */
public class c {
    public static byte[] a(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
