package cn.com.chinatelecom.account.a;

import android.content.Context;

/**
 * Stand-in for the telecom account SDK's log cache (cn.com.chinatelecom.account.a, obfuscated
 * class "b"): one text kept in the app's SharedPreferences.
 */
public class b_2 {
    private static final String FILE = "ct_account_log_cache";

    public static void a(Context context, String logs) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString("logs", logs).apply();
    }

    public static String a(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString("logs", "");
    }
}
