/*
 * Stateless string helpers: emptiness checks through TextUtils, date formatting from epoch
 * milliseconds, and copying text to the clipboard via the Application context.
 */
package cn.m4399.operate.support;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small checks and conversions on strings.
 */
public class CheckUtils {

    public static boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }

    /** True when none of the texts is null or empty. */
    public static boolean notEmpty(String... texts) {
        // A null or "" element stops the loop at once with false. With no arguments the loop never
        // runs and the result is true.
        for (String text : texts) {
            if (TextUtils.isEmpty(text)) {
                return false;
            }
        }
        return true;
    }

    /** @param time milliseconds since the epoch */
    public static String formatTime(long time, String pattern) {
        // A new SimpleDateFormat per call means no instance is shared between threads. The pattern
        // is applied in the device's default locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /** Puts the text on the clipboard. */
    public static void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) AppContext.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }
}
