/*
 * Answers yes-or-no questions about the device: whether an activity can still be used, whether a
 * network is connected, whether a package is installed and whether an intent resolves to an
 * activity. Everything except the activity checks goes through AppContext.getContext(), so
 * Setup.init must have run first.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks on activities, the network and the apps installed beside the game.
 */
public class ActivityChecker {
    /**
     * Package-private so that SdkVersion reads the same package name for its version lookups.
     */
    static final String GAME_BOX_PACKAGE = "com.m4399.gamecenter";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    /** True when the activity can still show windows: not null, not finishing, not destroyed. */
    public static boolean isValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * isUsable and isAlive run the same test as isValid under other names.
     */
    public static boolean isUsable(Activity activity) {
        return isValid(activity);
    }

    public static boolean isAlive(Activity activity) {
        return isValid(activity);
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and the lack of an active network both end as false. So does a network
        // that exists but is not yet connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The check before an action that needs the server: the network is available. */
    public static boolean check() {
        return isNetworkAvailable();
    }

    /** True when the app of the package is installed. */
    public static boolean isActiveFor(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which becomes false. Flag 0 asks for no extra package data.
            AppContext.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True when the game center app is installed. */
    public static boolean isActive() {
        return isActiveFor(GAME_BOX_PACKAGE);
    }

    public static boolean isGameBoxInstalled() {
        return isActiveFor(GAME_BOX_PACKAGE);
    }

    public static boolean isWechatInstalled() {
        return isActiveFor(WECHAT_PACKAGE);
    }

    public static boolean canResolve(Intent intent) {
        // resolveActivity returns null when no activity matches, so a non-null result means
        // startActivity with this intent would find a target.
        return intent.resolveActivity(AppContext.getContext().getPackageManager()) != null;
    }

    /** True when an activity of the package answers the action. */
    public static boolean hasHandler(String action, String packageName) {
        return canResolve(new Intent(action).setPackage(packageName));
    }
}
