/*
 * Decides for each URL whether a WebView may load it. Only intercept(WebView, String) must be
 * implemented; intercept(String) forwards to accept, which refuses nothing unless it is
 * overridden.
 */
package cn.m4399.operate.support.component.webview;

import android.webkit.WebView;

/**
 * Keeps a URL from loading in the WebView: it is intercepted when intercept(String) (also
 * named accept) or intercept(WebView, String) returns true.
 */
public interface UrlInterceptor {
    boolean intercept(WebView view, String url);

    default boolean intercept(String url) {
        return accept(url);
    }

    default boolean accept(String url) {
        return false;
    }
}
