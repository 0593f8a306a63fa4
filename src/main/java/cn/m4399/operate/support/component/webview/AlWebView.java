/*
 * A WebView whose own WebViewClient sends each navigation through interceptors and then handlers.
 * It tracks the main frame's HTTP status or error code and reports loads and errors to a single
 * PageListener. startUrl and started make startLoading load the page at most once, and load sets
 * the listener and handlers together and marks the view started. Calls into the page go through
 * evaluateJavascript, and callJs builds the call text.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * The library's WebView: loads a page once, keeps intercepted and handled URLs from loading,
 * reports page loads to a PageListener and calls page JavaScript.
 */
public class AlWebView extends WebView {
    private String startUrl;
    private boolean started;
    private PageListener pageListener;
    /**
     * Empty arrays rather than null, so the loops in shouldIntercept can run before any setter is
     * called.
     */
    private UrlInterceptor[] interceptors = new UrlInterceptor[0];
    private UrlHandler[] handlers = new UrlHandler[0];

    public AlWebView(Context context) {
        super(context);
        setWebViewClient(new Client());
    }

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new Client());
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    public void setupDefaults() {
        initSettings();
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJsInterface(Object object, String name) {
        addJavascriptInterface(object, name);
    }

    public void setPageListener(PageListener listener) {
        pageListener = listener;
    }

    public void setUrlInterceptors(UrlInterceptor... interceptors) {
        // A null argument is replaced with an empty array, so the interceptor loop never sees
        // null.
        this.interceptors = interceptors == null ? new UrlInterceptor[0] : interceptors;
    }

    /**
     * The page that startLoading loads.
     */
    public void setStartUrl(String url) {
        startUrl = url;
    }

    /**
     * Loads the start page, once.
     */
    public void startLoading() {
        // Later calls, and any call after load, do nothing. started is never set back to false.
        if (!started) {
            started = true;
            loadUrl(startUrl);
        }
    }

    public void load(String url, PageListener listener, UrlHandler... handlers) {
        // Replaces the listener and handlers set by any earlier load.
        pageListener = listener;
        this.handlers = handlers;
        started = true;
        loadUrl(url);
    }

    public void loadPage(String url) {
        loadUrl(url);
    }

    public void reloadPage(String url) {
        loadUrl(url);
    }

    public void resumePage() {
        onResume();
    }

    public void pausePage() {
        onPause();
    }

    /**
     * Takes the downloads the page starts.
     */
    public void setDownloader(DownloadListener downloader) {
        setDownloadListener(downloader);
    }

    public String getUserAgent() {
        return getSettings().getUserAgentString();
    }

    /**
     * Steps back in the history unless the current page is untilUrl; false when it did not.
     */
    public boolean goBack(String untilUrl) {
        // String.valueOf turns a null untilUrl into "null", so with null the view steps back
        // whenever history allows.
        if (canGoBack() && !String.valueOf(untilUrl).equals(getUrl())) {
            goBack();
            return true;
        }
        return false;
    }

    public void evaluate(String script, ValueCallback<String> callback) {
        evaluateJavascript(script, callback);
    }

    public void loadJs(String script) {
        evaluate(script, null);
    }

    /**
     * Calls the page function fn with the args, strings quoted as JavaScript strings.
     */
    public void callJs(String fn, Object... args) {
        StringBuilder script = new StringBuilder(fn).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                script.append(',');
            }
            Object arg = args[i];
            // JSONObject.quote wraps a string in double quotes and escapes quotes and backslashes,
            // while other values are written with String.valueOf. For example, callJs("f", "a\"b",
            // 3, null) runs f("a\"b",3,null).
            script.append(arg instanceof String ? JSONObject.quote((String) arg) : String.valueOf(arg));
        }
        evaluate(script.append(')').toString(), null);
    }

    boolean shouldIntercept(WebView view, String url) {
        for (UrlInterceptor interceptor : interceptors) {
            // Each interceptor gets both the URL-only test and the view-and-URL test. The first
            // yes stops the search and cancels the navigation.
            if (interceptor.intercept(url) || interceptor.intercept(view, url)) {
                return true;
            }
        }
        for (UrlHandler handler : handlers) {
            if (handler.matches(url)) {
                // Only the first matching handler runs, and its return value decides whether the
                // WebView loads the URL.
                return handler.handle(view, url);
            }
        }
        // false lets the WebView load the URL itself.
        return false;
    }

    private class Client extends WebViewClient {
        /**
         * Starts as "200" and is reset when each page starts. An HTTP or network error of the main
         * frame then overwrites it, so onPageFinished reports the last code seen for that load.
         * Errors from sub-resources are ignored.
         */
        private String status = "200";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return shouldIntercept(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload, used from API 24, runs the same test as the string
            // overload.
            return shouldIntercept(view, request.getUrl().toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            status = "200";
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (request.isForMainFrame()) {
                status = String.valueOf(response.getStatusCode());
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                // Network errors carry WebViewClient ERROR_* codes, which are negative. status
                // then holds a value such as "-2" rather than an HTTP code.
                status = String.valueOf(error.getErrorCode());
                if (pageListener != null) {
                    pageListener.onPageError(request.getUrl().toString(), String.valueOf(error.getDescription()));
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The status passed is the one collected since the last onPageStarted.
            if (pageListener != null) {
                pageListener.onPageLoaded(url, status);
            }
        }
    }

    /**
     * Chrome client base of the library's pages; its subclasses reach their WebView themselves.
     */
    public static class ChromeClient extends WebChromeClient {
        public ChromeClient(AlWebView webView) {
        }
    }
}
