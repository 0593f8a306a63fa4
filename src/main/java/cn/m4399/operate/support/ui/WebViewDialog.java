/*
 * Shows one web page in a dialog. The constructor picks the URL, and setupViews finds the web
 * view, the error view and the optional navigation bar. It then applies settings and interceptors,
 * routes page errors to onLoadError and sets the start URL. onCreate starts loading once
 * super.onCreate returns. Subclasses add interceptors through getUrlInterceptors and react to
 * failures through onLoadError.
 */
package cn.m4399.operate.support.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.R;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.PageListener;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * A dialog showing one web page in its layout's AlWebView (m4399_native_webview). Navigation 0
 * shows the layout's navigation bar with the config's title and a close button; any other value
 * hides it. A failed page shows the error view (m4399_webview_error_view).
 */
public class WebViewDialog extends BaseDialog {
    protected AlWebView webView;
    protected View errorView;
    protected String pageUrl;
    /**
     * 0 shows the navigation bar and other values hide it; the value is fixed at construction.
     */
    private final int navigation;

    public WebViewDialog(@NonNull Activity activity, String url, int navigation, DialogConfig config) {
        super(activity, config);
        // The config's url wins: a config url x with argument y loads x, and a null config url
        // loads y.
        this.pageUrl = config.url != null ? config.url : url;
        this.navigation = navigation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // startLoading uses webView, so setupViews must have set it by the time super.onCreate
        // returns.
        super.onCreate(savedInstanceState);
        webView.startLoading();
    }

    @Override
    protected void setupViews() {
        webView = findViewById(R.id.m4399_native_webview);
        errorView = findViewById(R.id.m4399_webview_error_view);
        View navigationBar = findViewById(R.id.m4399_navigation_bar);
        // The bar is optional: a layout without it gets no title and no close button, and
        // navigation then has no effect.
        if (navigationBar != null) {
            navigationBar.setVisibility(navigation == 0 ? View.VISIBLE : View.GONE);
            DialogConfig config = config();
            TextView title = findViewById(R.id.m4399_navigation_title);
            // Text wins over the resource id; with neither, the layout's own title text stays.
            if (config.title != null) {
                title.setText(config.title);
            } else if (config.titleRes != 0) {
                title.setText(config.titleRes);
            }
            findViewById(R.id.m4399_nav_return).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        webView.initSettings();
        webView.setUrlInterceptors(getUrlInterceptors());
        webView.setPageListener(new PageListener() {
            @Override
            public void onPageLoaded(String url, String statusCode) {
            }

            @Override
            public void onPageError(String url, String message) {
                onLoadError(url, message);
            }
        });
        webView.setStartUrl(pageUrl);
    }

    /**
     * The URLs this page keeps from loading.
     */
    protected UrlInterceptor[] getUrlInterceptors() {
        return new UrlInterceptor[0];
    }

    /**
     * Does nothing without an error view, and only sets the text when the error view contains
     * m4399_webview_error_view_msg; url is not used.
     */
    public void onLoadError(String url, String msg) {
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
            TextView message = errorView.findViewById(R.id.m4399_webview_error_view_msg);
            if (message != null) {
                message.setText(msg);
            }
        }
    }

    /**
     * Public entry to onLoadError, for showing the error view from outside the page listener.
     */
    public void showError(String url, String msg) {
        onLoadError(url, msg);
    }
}
