package cn.m4399.operate;

/**
 * The app's BuildConfig as the Android build makes it for an app without product flavors
 * (FLAVOR ""), read by account.login.ApiUtil under Robolectric, where the app is this package.
 */
public final class BuildConfig {
    public static final String FLAVOR = "";
}
