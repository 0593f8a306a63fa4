/*
 * Stores the auto-login flag in Prefs under one key; reading it before any write gives true.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.Prefs;

/**
 * The login settings kept between starts: auto login (on until turned off).
 */
public class LoginPrefs {
    /**
     * Renaming this key forgets every stored choice, which turns auto login back on.
     */
    private static final String KEY_AUTO_LOGIN = "key_auto_login";

    public static void setAutoLogin(boolean autoLogin) {
        Prefs.putBoolean(KEY_AUTO_LOGIN, autoLogin);
    }

    public static boolean isAutoLogin() {
        return Prefs.getBoolean(KEY_AUTO_LOGIN, true);
    }
}
