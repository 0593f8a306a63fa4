/*
 * Answers version questions for the library, from fixed constants, and for the installed game
 * center app, from PackageManager using the package name in ActivityChecker. It also ends the app
 * through Process.killProcess and hands an apk to the system installer as a content URI from the
 * FileProvider authority. Every lookup goes through AppContext's context, so Setup.init must have
 * run.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * The library's name and version, the game center app's version, leaving the game and
 * installing a downloaded apk.
 */
public class SdkVersion {
    /** The project's version (pom.xml). */
    private static final String VERSION_NAME = "1.0";
    private static final int VERSION_CODE = 1;
    /** The authority of the library's FileProvider in the manifest. */
    private static final String FILES_AUTHORITY = "cn.m4399.operate.files";

    public static String getName() {
        // The name comes from a string resource, so it follows the device language.
        return ResourceUtils.getString("m4399_ope_init_prompt_sdk_name");
    }

    public static String versionName() {
        return VERSION_NAME;
    }

    public static int versionCode() {
        return VERSION_CODE;
    }

    private static PackageInfo gameBox() {
        // null means the package is not installed. The two version getters map that to "" and 0.
        try {
            return AppContext.getContext().getPackageManager().getPackageInfo(ActivityChecker.GAME_BOX_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The game center app's version name, "" when it is not installed. */
    public static String gameBoxVersionName() {
        PackageInfo info = gameBox();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    @SuppressWarnings("deprecation")
    public static int gameBoxVersionCode() {
        PackageInfo info = gameBox();
        // versionCode is deprecated from API 28 in favour of getLongVersionCode. The int field is
        // read here.
        return info == null ? 0 : info.versionCode;
    }

    /** The version of the installed game center app. */
    public static String current() {
        return gameBoxVersionName();
    }

    public static void killProcess(Context context) {
        // Kills the game's own process by its pid.
        Process.killProcess(Process.myPid());
    }

    /** Finishes the activity and ends the game's process. */
    public static void quit(Activity activity) {
        // A null activity only skips finish. The process is killed either way.
        if (activity != null) {
            activity.finish();
        }
        killProcess(activity);
    }

    public static void exitGame(Activity activity) {
        quit(activity);
    }

    /**
     * Opens the system installer for the apk file (through the library's FileProvider).
     *
     * @return false when the installer could not be opened
     */
    public static boolean installApk(String path) {
        Context context = AppContext.getContext();
        try {
            // getUriForFile throws IllegalArgumentException for a file outside the paths the
            // provider shares. That and a missing installer (ActivityNotFoundException) are
            // RuntimeExceptions, which are caught below and turned into false.
            Uri uri = FileProvider.getUriForFile(context, FILES_AUTHORITY, new File(path));
            // NEW_TASK is needed because the context is the Application, not an activity. The read
            // grant lets the installer open the content URI.
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            Logger.error(e);
            return false;
        }
    }
}
