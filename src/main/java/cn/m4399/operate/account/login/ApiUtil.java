/*
 * Builds the base host for the login API and signs request parameters. resolveApiHost reads the
 * host app's BuildConfig.FLAVOR by reflection. For an empty or "LocalTest" flavor it returns the
 * demo server setting kept in default shared preferences. If that gives nothing, two listed host
 * packages get the same setting. Anything else yields an empty host. sign concatenates its
 * arguments in order and hashes the joined string.
 */
package cn.m4399.operate.account.login;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.m4399.operate.FileVerifier;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;

import java.lang.reflect.Field;

public class ApiUtil {

    /**
     * Resolves the API host, preferring the demo server setting for matching
     * build flavors or known host packages.
     *
     * @return Base url of environment after parsing
     */
    static String resolveApiHost() {
        String pkgName = getPackageName();
        try {
            // Reflection is needed because BuildConfig belongs to the host app; a missing class or
            // field lands in the catch and falls through to the package check.
            final Class<?> buildConfig = Class.forName(pkgName + ".BuildConfig");
            for (Field field : buildConfig.getFields()) {
                if ("FLAVOR".equals(field.getName())) {
                    String flavor = (String) field.get(buildConfig);
                    // Only a non-empty stored setting is returned; an empty one falls through to
                    // the package check.
                    if ("".equals(flavor)||"LocalTest".equals(flavor)) {
                        String serverEnv = getDemoServerEnv();
                        if (!TextUtils.isEmpty(serverEnv)) {
                            return serverEnv;
                        }
                    }
                }
            }
        } catch (final Exception e) {
            Logger.info("No BuildConfig or BuildConfig.FLAVOR");
        }

        Logger.debug("Try get api: %s", pkgName);
        if ("com.m4399.gamecenter".equals(pkgName) || "com.m4399.youpai".equals(pkgName)) {
            String serverEnv = getDemoServerEnv();
            if (!TextUtils.isEmpty(serverEnv)) {
                return serverEnv;
            }
        }


        // Callers such as the config URL builder prepend this value, so an empty host leaves them
        // with a path-only address.
        return "";
    }

    public static String sign(final String... params) {
        StringBuilder builder = new StringBuilder();
        for (String param : params) {
            builder.append(param);
        }
        // Order matters: sign(a, b) hashes the same text as sign(a + b), but not the same as
        // sign(b, a).
        return FileVerifier.hash(builder.append("").toString());
    }

    public static String getPackageName(){
        return AppContext.getContext().getPackageName();
    }

    private static String getDemoServerEnv() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        return preferences.getString("demo_key_server_env", "");
    }
}
