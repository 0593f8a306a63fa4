/*
 * Listens to every activity's lifecycle between start and stop, but acts only when the one
 * activity given to attach pauses. It then runs a script in the web view and stores the video's
 * state: "playing", "paused", or empty when the page has no such element.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Application;
import android.webkit.ValueCallback;

import cn.m4399.operate.support.AndroidVersion;
import cn.m4399.operate.support.component.ActivityLifecycleAdapter;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * Records the play state of the page's video (#thread_video) when the attached activity (the
 * game's, or the full-screen video host) pauses, so the user center can set the video back to
 * it (AndroidVersion.videoState). Works between start and stop.
 */
public class VideoStateHelper extends ActivityLifecycleAdapter {
    private static final String STATE_SCRIPT = "(function(){var v=document.getElementById('thread_video');"
            + "return v ? (v.paused ? 'paused' : 'playing') : '';})()";
    private final Application application;
    private final AlWebView webView;
    private Activity attached;

    public VideoStateHelper(Application application, AlWebView webView) {
        this.application = application;
        this.webView = webView;
    }

    public void start() {
        application.registerActivityLifecycleCallbacks(this);
    }

    public void stop() {
        application.unregisterActivityLifecycleCallbacks(this);
    }

    public void attach(Activity activity) {
        attached = activity;
    }

    public void detach(Activity activity) {
        // Only the activity currently attached is cleared, so a late detach from an older activity
        // does not drop a newer one.
        if (attached == activity) {
            attached = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity != attached) {
            return;
        }
        // The value arrives later through the callback, after the pause has returned. Its quotes
        // are stripped, so the JSON text "paused" with quotes is stored as paused.
        webView.evaluate(STATE_SCRIPT, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // The script's string comes JSON-quoted.
                AndroidVersion.setVideoState(value == null ? null : value.replace("\"", ""));
            }
        });
    }
}
