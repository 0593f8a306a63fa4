package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.Intent;

/**
 * The index panel (the user center shown over the game): close() sends the broadcast on which
 * the panel's dialogs close themselves.
 */
public class IndexPanel {
    public static final String ACTION_CLOSE = "cn.m4399.operate.extension.index.IndexPanel.ACTION_CLOSE";

    public static void close(Activity activity) {
        activity.sendBroadcast(new Intent(ACTION_CLOSE).setPackage(activity.getPackageName()));
    }
}
