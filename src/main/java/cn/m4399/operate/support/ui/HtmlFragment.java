/*
 * Shows a web page in a fragment. onPrepare reads the entry URL, title and navigation flag from
 * the arguments; onCreateView finds the AlWebView and applies its settings; initView sets up the
 * navigation bar. onViewCreated, only when the arguments were read, installs the URL interceptors,
 * starts loading with this fragment as page listener and calls onFragmentShow. Subclasses shape
 * the page by overriding getUrlInterceptors, onFragmentShow, onPageLoaded and
 * onOrientationChanged.
 */
package cn.m4399.operate.support.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.R;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.PageListener;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * A page showing the web page of its arguments ("HtmlFragment.KEY_ENTRY_URL") in OperateActivity,
 * under a navigation bar with the title ("AbsFragment.KEY_FRAGMENT_TITLE") when its navigation
 * ("HtmlFragment.KEY_NAVIGATION") is 0. Back steps through the page history first.
 */
public class HtmlFragment extends BaseFragment implements PageListener {
    public static final String KEY_ENTRY_URL = "HtmlFragment.KEY_ENTRY_URL";
    public static final String KEY_NAVIGATION = "HtmlFragment.KEY_NAVIGATION";
    public static final String KEY_FRAGMENT_TITLE = "AbsFragment.KEY_FRAGMENT_TITLE";

    protected AlWebView webView;
    protected String startUrl;
    protected String title;
    /**
     * 0 shows the navigation bar; any other value hides it.
     */
    protected int navigation;
    /**
     * This only matters once the web view has no history left: true lets back close the page,
     * false makes the page swallow it.
     */
    private boolean cancelable = true;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder builder() {
        return newBuilder();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_ope_support_fragment_html;
    }

    @Override
    protected boolean initArguments() {
        return onPrepare();
    }

    /**
     * Reads the arguments; false when there are none.
     */
    protected boolean onPrepare() {
        Bundle args = getArguments();
        if (args == null) {
            return false;
        }
        // A missing key yields null for the URL and title and 0 for navigation, so a page without
        // KEY_NAVIGATION shows its bar.
        startUrl = args.getString(KEY_ENTRY_URL);
        title = args.getString(KEY_FRAGMENT_TITLE);
        navigation = args.getInt(KEY_NAVIGATION);
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        webView = view.findViewById(R.id.m4399_native_webview);
        // Here rather than in initView: pages such as LoginWebFragment replace onViewCreated.
        webView.initSettings();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without valid arguments nothing is loaded and onFragmentShow is never called; the web
        // view keeps only the settings from onCreateView.
        if (!argumentsValid) {
            return;
        }
        // The interceptors are set before load, so they are in place when loading starts.
        webView.setUrlInterceptors(getUrlInterceptors());
        webView.load(startUrl, this);
        onFragmentShow();
    }

    @Override
    protected void initView() {
        View navigationBar = findView(R.id.m4399_navigation_bar);
        navigationBar.setVisibility(navigation == 0 ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findView(R.id.m4399_navigation_title)).setText(title);
        }
        findView(R.id.m4399_nav_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar's back item goes through onBackPressed first. The page finishes only
                // when that returns false, that is, when there is no history and the page is
                // cancelable.
                if (!onBackPressed()) {
                    finish();
                }
            }
        });
    }

    /**
     * The URLs this page keeps from loading.
     */
    protected UrlInterceptor[] getUrlInterceptors() {
        // Empty by default, so nothing is intercepted.
        return new UrlInterceptor[0];
    }

    /**
     * The page is on screen and its loading has started.
     */
    protected void onFragmentShow() {
    }

    @Override
    public void onPageLoaded(String url, String statusCode) {
    }

    /**
     * Hook for pages that close when their state changes.
     */
    protected void onStateChanged() {
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onOrientationChanged(newConfig.orientation);
    }

    public void onOrientationChanged(int orientation) {
    }

    /**
     * This only affects onBackPressed when the web view cannot go back.
     */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void showNavigationItem(int viewId, boolean visible) {
        setVisible(viewId, visible);
    }

    public void closeFragment() {
        close();
    }

    @Override
    public boolean onBackPressed() {
        // With history, back steps one page and consumes the event. With none, it returns
        // !cancelable: cancelable true gives false, so the caller may close the page; after
        // setCancelable(false) it gives true, which keeps the page open.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return !cancelable;
    }

    /**
     * The launch builder of web pages: url, title and navigation go into the page's arguments.
     */
    public static class Builder extends ActivityLauncher.LaunchBuilder {
    }
}
