/*
 * Entry points that pass screen-recording calls to the shared RecordContainerManager.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.video.record.container.RecordContainerManager;

/**
 * The public entry of screen recording (the user center's screenRecordAct).
 */
public class ScreenRecorder {

    public static void start(Activity activity) {
        // The manager checks permission before showing the recorder; this call adds no check of
        // its own.
        RecordContainerManager.getInstance().checkPermissionAndShow(activity);
    }

    public static boolean isSupported() {
        return RecordContainerManager.getInstance().isSupported();
    }
}
