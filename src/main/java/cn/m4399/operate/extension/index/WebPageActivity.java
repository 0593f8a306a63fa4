/*
 * Opens a web page either as a titled dialog or as a separate screen with a forced orientation,
 * depending on whether the page's wanted orientation matches the game's. The two public entry
 * points set the static landscape flag and call openPage. When a separate screen is chosen, this
 * fragment reads the same flag in initView to lock the orientation, and onDestroy restores the
 * game's configured orientation.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ui.BaseDialog.DialogConfig;
import cn.m4399.operate.support.ui.ActivityLauncher;
import cn.m4399.operate.component.CustomSchemeHtmlFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.TranslucentFragment;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * 支持将H5页面横屏显示
 */
public class WebPageActivity extends TranslucentFragment {
    /**
     * Written by each open call and read later in initView, so a newer open before that point
     * overrides it.
     */
    private static boolean landscape;

    private static void openPage(Activity ctx, String title, String url) {
        boolean gamePortrait = AppContext.instance().options().isPortrait();
        // A portrait game with a portrait page, or a landscape game with a landscape page, opens
        // the dialog; either mismatch launches OperateActivity with this fragment.
        if (gamePortrait && !landscape || !gamePortrait && landscape) {

            DialogConfig config = new DialogConfig();
            config.title(title);
            new CustomSchemeHtmlFragment(ctx, url, config).show();
        } else {
            ActivityLauncher.LaunchBuilder builder = newBuilder();
            builder.fragment(WebPageActivity.class);
            builder.url(url);
            builder.title(title);
            builder.start(ctx, OperateActivity.class);
        }
    }

    /**
     * 打开网页，页面方向与游戏方向一致时以弹窗打开，否则以独立页面打开。
     *
     * @param ctx         Activity
     * @param title       页面标题文本
     * @param url         打开的页面地址
     * @param orientation 横竖屏状态
     */
    public static void openWithMode(Activity ctx, String title, String url, String orientation) {
        boolean isFollowGame = "follow_game".equals(orientation);
        // "follow_game" copies the game's orientation, so openPage always picks the dialog.
        // Otherwise only "horizontal" means landscape, and any other value, including null, means
        // portrait.
        landscape = isFollowGame ? !AppContext.instance().options().isPortrait() : "horizontal".equals(orientation);
        openPage(ctx, title, url);
    }

    private static String landscapeSuffix(@NonNull String param) {
        // Example: param "mode" gives "&mode=landscape".
        return '&' + param + "=landscape";
    }

    /**
     * 通用横竖屏页面打开方式, 通过在 `url` 中添加特殊参数的方式实现的，打开前会移除该参数
     *
     * @param ctx   Activity
     * @param title 页面标题文本
     * @param url   打开的页面地址
     * @param tag   强制横屏的参数名
     */
    public static void openLandscape(Activity ctx, CharSequence title, String url, String tag) {
        // Only the '&'-prefixed form is found: "page?a=1&mode=landscape" with tag "mode" sets
        // landscape and opens "page?a=1", while "page?mode=landscape" leaves landscape false and
        // the URL unchanged.
        landscape = url.contains(landscapeSuffix(tag));
        String page = url.replace(landscapeSuffix(tag), "");
        openPage(ctx, (String) title, page);
    }

    @Override
    protected void initView() {
        super.initView();
        setOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onDestroy() {
        // Restored before super.onDestroy, back to the game's configured orientation.
        setOrientation(AppContext.instance().options().orientation());
        super.onDestroy();
    }

    @Override
    protected UrlInterceptor[] getUrlInterceptors() {
        return new UrlInterceptor[]{new UrlInterceptor() {
            @Override
            public boolean intercept(WebView view, String url) {
                return false;
            }

            @Override
            public boolean accept(String url) {
                // Only URLs with the custom-scheme prefix are accepted, and intercept returns
                // false for each of them.
                return url.startsWith("m4399://");
            }
        }};
    }
}
