/*
 * A URL handler: matches claims a URL, then handle acts on it and decides whether the WebView
 * skips loading it.
 */
package cn.m4399.operate.support.component.webview;

import android.webkit.WebView;

/**
 * Handles the URLs it matches; handle returns true when the WebView must not load the URL.
 */
public interface UrlHandler {
    boolean matches(String url);

    boolean handle(WebView view, String url);
}
