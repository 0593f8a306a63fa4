/*
 * Caches one parsed OperateConfig and parses again only when the provider's operate JSON object is
 * replaced. Its apk address feeds the download prompt for the game center.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Environment;

import org.json.JSONObject;

import java.io.File;

import cn.m4399.operate.provider.AccountProvider;

/**
 * The operate texts of the config loaded at start (its "operate" section, read by
 * OperateConfig.parse), and the game center's download prompt built from them.
 */
public class AppConfigs {
    private static final String GAME_BOX_PACKAGE = "com.m4399.gamecenter";
    private static JSONObject parsed;
    private static OperateConfig config;

    /**
     * Synchronized so two threads cannot parse at once and leave config and parsed out of step.
     */
    public static synchronized OperateConfig get() {
        JSONObject json = AccountProvider.getInstance().getConfig().operate;
        // The test compares references. A new JSONObject triggers a new parse, but edits made
        // inside the same object are not seen.
        if (config == null || json != parsed) {
            config = new OperateConfig();
            config.parse(json);
            parsed = json;
        }
        return config;
    }

    public static OperateConfig current() {
        return get();
    }

    /**
     * Shows the download (or upgrade) prompt with the given text; its positive button downloads
     * the game center's apk.
     */
    public void show(Activity activity, String content, boolean isUpgrade) {
        // The target file sits in the Activity's external downloads folder and is named after the
        // game center's package.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), GAME_BOX_PACKAGE + ".apk");
        // get() is read at show time, so the latest apk address is used.
        DialogCallback download = new DialogCallback(get().apkDownloadUrl, file.getPath());
        new DownloadDialog(activity, DownloadDialog.buildConfig(download, isUpgrade), content).show();
    }

    public void open(Activity activity, String content, boolean isUpgrade) {
        show(activity, content, isUpgrade);
    }
}
