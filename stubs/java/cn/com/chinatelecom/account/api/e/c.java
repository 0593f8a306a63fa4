package cn.com.chinatelecom.account.api.e;

import android.content.Context;

/**
 * Stand-in for the telecom account SDK's int settings store (cn.com.chinatelecom.account.api.e.c),
 * kept in the app's SharedPreferences.
 */
public class c {
    private static final String FILE = "ct_account_settings";

    public static void a(Context context, String key, int value) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static int b(Context context, String key, int def) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(key, def);
    }
}
