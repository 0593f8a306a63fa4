/*
 * Reads the link of an action that a web page asks for from JSON, then hands it to the URL action
 * dispatcher.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import org.json.JSONObject;

import cn.m4399.operate.component.UrlActionDispatcher;

/**
 * Runs an action a web page asks for (UserCenterJsInterface.performAction): its link goes
 * through the URL actions of UrlActionDispatcher. The code names no field of the action; it is
 * read from "url", as the page's other calls name their links.
 */
public class ActionHandler {

    public static void perform(Activity activity, Action action) {
        // TextUtils.isEmpty covers both a null and an empty link, so an action without one does
        // nothing.
        if (!TextUtils.isEmpty(action.url)) {
            // handleJump gets no view (null), only the Activity and the link.
            UrlActionDispatcher.handleJump(activity, null, action.url);
        }
    }

    public static class Action {
        public String url;

        public void parse(JSONObject json) {
            // Each call overwrites url, so parsing a second object replaces the first link.
            url = json.optString("url");
        }
    }
}
