/*
 * Reads a dialog entry's url from JSON and hands it, with no view, to the URL action dispatcher.
 */
package cn.m4399.operate;

import android.app.Activity;

import org.json.JSONObject;

import cn.m4399.operate.component.UrlActionDispatcher;

/**
 * Opens what a dialog button's "enter" object points at: its url, as a URL action.
 */
public class EntryLauncher {

    public static void launch(Activity activity, Entry entry) {
        // Unlike ActionHandler, this makes no empty check, so an empty url is still dispatched.
        UrlActionDispatcher.handleJump(activity, null, entry.url);
    }

    public static class Entry {
        String url;

        public void parse(JSONObject json) {
            url = json.optString("url");
        }
    }
}
