/*
 * Shows a web page in a full-screen, cancelable WebView dialog and intercepts any URL that uses
 * the custom scheme checked below. The constructor passes the caller's DialogConfig through
 * configure, which changes that same object and returns it, before the superclass receives it.
 * View setup then binds the dialog through ActivityUtils once the base views are set up.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ui.BaseDialog.DialogConfig;
import cn.m4399.operate.support.ui.WebViewDialog;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * 拦截自定义 scheme 的全屏网页弹窗
 */
public class CustomSchemeHtmlFragment extends WebViewDialog {
    public CustomSchemeHtmlFragment(@NonNull Activity activity, String url, int navigation, DialogConfig dialogConfig) {
        // configure is static because no instance method can run before the super call; it changes
        // the caller's config rather than making a copy.
        super(activity, url, navigation, configure(dialogConfig));
        setOwnerActivity(activity);
    }

    public CustomSchemeHtmlFragment(@NonNull Activity activity, String url, DialogConfig dialogConfig) {
        // Navigation defaults to 0 when the caller gives none.
        this(activity, url, 0, dialogConfig);
    }

    private static DialogConfig configure(DialogConfig config) {
        config.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        config.setLayout(ResourceUtils.getLayoutId("m4399_ope_support_fragment_html"));
        config.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        config.setCancelable(true);

        return config;
    }

    @Override
    protected void onSetupViews() {
        super.onSetupViews();

        // Runs after super.onSetupViews, so the binding sees whatever the base setup created.
        ActivityUtils.bindWebView(this);
    }

    @Override
    protected UrlInterceptor[] getUrlInterceptors() {
        return new UrlInterceptor[]{new UrlInterceptor() {
            @Override
            public boolean intercept(WebView webView, String url) {
                // The WebView overload never intercepts.
                return false;
            }

            @Override
            public boolean intercept(String url) {
                // Only this string overload decides interception: a link with the custom scheme
                // prefix returns true, and an https link returns false.
                return url.startsWith("m4399://");
            }

        }};
    }

}
