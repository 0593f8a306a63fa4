/*
 * Shows a web page in a user-center side dialog, set up either as a full-screen panel or, through
 * the orientation constructor, as a partial pay panel with its own theme and entry animation.
 * Setup attaches a JavaScript bridge named opeNativeApi, a circular progress indicator driven by
 * page load progress, and a navigation bar that swallows clicks. Showing the dialog lays it out
 * and registers a broadcast receiver that can dismiss it, plus, on API 17 and later, a display
 * listener that re-runs the layout; dismiss unregisters both. In partial mode, touches released
 * outside the panel are passed to DialogHelper as outside touches.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ui.BaseDialog.DialogConfig;
import cn.m4399.operate.support.ui.WebViewDialog;
import cn.m4399.operate.extension.index.DialogHelper;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.support.component.progress.CircularProgressHelper;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * Side dialog of the user center that hosts a web page.
 */
public class ViceDialog extends WebViewDialog {
    /**
     * True for the two constructors that use prepare and false for the pay constructor; it selects
     * the window setup, the layout mode and whether outside touches are checked.
     */
    private final boolean isFullScreen;
    private final boolean showStatusBar;
    /**
     * Set in show and passed to the unregister call in dismiss; null until show has run.
     */
    private BroadcastReceiver dismissReceiver;
    /**
     * Stays null if show never ran or on API levels below 17, and is still passed to unregister in
     * dismiss.
     */
    private DialogHelper.DisplayChangeListener displayListener;

    public ViceDialog(@NonNull Activity activity, String url, DialogConfig config, boolean showStatusBar) {
        // prepare is static because it runs before the superclass constructor; it changes the
        // caller's config in place and returns it, and 0 is passed as the orientation argument.
        super(activity, url, 0, ViceDialog.prepare(config));
        setOwnerActivity(activity);
        this.showStatusBar = showStatusBar;
        isFullScreen = true;
    }

    public ViceDialog(@NonNull Activity activity, String url, boolean showStatusBar) {
        // Same setup as the config constructor, but with a fresh config and 2 as the orientation
        // argument.
        super(activity, url, 2, ViceDialog.prepare(new DialogConfig()));
        setOwnerActivity(activity);
        this.showStatusBar = showStatusBar;
        isFullScreen = true;
    }

    public ViceDialog(@NonNull Activity activity, String url, boolean showStatusBar, int orientation, boolean useTranslucent) {
        super(activity, url, orientation, ViceDialog.preparePay(new DialogConfig(), useTranslucent));
        setOwnerActivity(activity);
        this.showStatusBar = showStatusBar;
        isFullScreen = false;

        // Only this pay constructor marks a dialog as opened in DialogHelper.
        DialogHelper.setOpened(true);
    }

    private static DialogConfig prepare(DialogConfig config) {
        config.setLayout(ResourceUtils.layoutId("m4399_ope_uc_vice_dialog"));
        config.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        config.setCancelable(true);
        config.setTheme(ResourceUtils.styleId("m4399.Operate.ViceDialog.Theme"));
        // Passes 0 rather than a style id, unlike preparePay, which sets a named user-center
        // animation.
        config.setAnimation(0);
        return config;
    }

    private static DialogConfig preparePay(DialogConfig config, boolean useTranslucent) {
        config.setLayout(ResourceUtils.layoutId("m4399_ope_uc_vice_dialog"));
        config.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        config.setCancelable(true);
        config.setTheme(ResourceUtils.styleId(useTranslucent
                                ? "m4399.Operate.Pay.ViceDialog.Translucent.Theme"
                                : "m4399.Operate.Pay.ViceDialog.Theme"));
        config.setAnimation(ResourceUtils.styleId("m4399.Operate.Anim.New.UserCenterDialog"));
        return config;
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Both unregister calls run after super.dismiss.
        DialogHelper.unregisterReceiver(getOwnerActivity(), dismissReceiver);
        DialogHelper.unregisterDisplayListener(getOwnerActivity(), displayListener);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Touch released outside the vice area
        if (!isFullScreen && event.getAction() == MotionEvent.ACTION_UP) {
            // In portrait the outside area is above the panel, so a release at y 120 with a
            // heightPadding of 300 counts as outside and one at y 500 does not. In landscape the
            // outside area is to the right of viceWidth.
            if (AppContext.getInstance().getConfig().isPortrait()) {
                float heightPadding = DialogHelper.dimension(
                        getWindow(), "heightPadding"
                );
                if (event.getY() < heightPadding) DialogHelper.handleOutsideTouch(
                        getOwnerActivity()
                );
            } else {
                float viceWidth = DialogHelper.dimension(getWindow(), "viceWidth");
                if (event.getX() > viceWidth) DialogHelper.handleOutsideTouch(
                        getOwnerActivity()
                );
            }
        }
        // The event always reaches the base class, whether or not an outside touch was reported.
        return super.onTouchEvent(event);
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        // Defaults are applied before the bridge and the chrome client are attached, so those two
        // are set on top of the defaults.
        webView.setupDefaults();
        // The bridge gets an empty string and a callback that does nothing, so any result it
        // reports is ignored here.
        UserCenterJsInterface javascriptInterface = new UserCenterJsInterface(
                getOwnerActivity(),
                webView,
                this,
                "",
                new Callback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                    }
                }
        );
        webView.addJsInterface(javascriptInterface, "opeNativeApi");
        webView.setWebChromeClient(new ProgressClient(webView));
        // Consume clicks on the navigation bar
        final View nav = findViewById(ResourceUtils.viewId("m4399_navigation_bar"));
        // Setting a click listener makes the view clickable, so taps on the bar are handled by
        // this empty handler.
        if (nav != null) nav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ImageView progressView = findViewById(ResourceUtils.viewId("m4399_ope_id_iv_cpb"));
        // The indicator uses a grey color resource and argument 1; ProgressClient then feeds it
        // load progress through DialogHelper.updateProgress.
        CircularProgressHelper.attach(
                progressView,
                ResourceUtils.color(ResourceUtils.colorId("m4399_ope_color_c6c6c6")),
                1
        );
    }

    @Override
    public void show() {
        super.show();

        Window window = getWindow();
        // Only partial (pay) mode gets this extra window setup, and it runs after super.show.
        if (!isFullScreen) DialogHelper.setupWindow(window);

        DialogHelper.adjustLayout(this, isFullScreen, showStatusBar);

        // The returned receiver is kept so that dismiss can unregister it from the owner activity.
        dismissReceiver = DialogHelper.registerReceiver(
                getOwnerActivity(),
                this,
                "vice"
        );

        // Lay out within the whole screen
        if (window != null) window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
        );

        // Load display listener
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // When the display reports a change, the layout is applied again with the same
            // full-screen and status-bar flags the dialog was built with.
            DialogHelper.DisplayChangeListener listener = new DialogHelper.DisplayChangeListener() {
                @Override
                public void onDisplayChanged(int displayId) {
                    super.onDisplayChanged(displayId);

                    DialogHelper.adjustLayout(
                            ViceDialog.this,
                            isFullScreen,
                            showStatusBar
                    );
                }
            };
            // The assignment inside the call stores the listener so that dismiss can unregister
            // the same instance.
            DialogHelper.registerDisplayListener(getOwnerActivity(), displayListener = listener);
        }
    }

    /**
     * Replaces the AlWebView client's progress handling without calling super, sending each
     * WebView progress value (0 to 100) to DialogHelper for this dialog.
     */
    private class ProgressClient extends AlWebView.ChromeClient {
        public ProgressClient(AlWebView webView) {
            super(webView);
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            DialogHelper.updateProgress(ViceDialog.this, progress);
        }
    }
}
