/*
 * Callbacks from a web page host about its main page; onPageError does nothing unless overridden,
 * so only onPageLoaded must be implemented.
 */
package cn.m4399.operate.support.component.webview;

/**
 * Told when a page has loaded, with "200" or the HTTP status / error code of the main page.
 */
public interface PageListener {
    void onPageLoaded(String url, String statusCode);

    /**
     * The main page failed to load.
     */
    default void onPageError(String url, String message) {
    }
}
