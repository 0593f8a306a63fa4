/*
 * Runs the user-center page in a full-width web-view dialog and links it to native state through
 * the opeNativeApi bridge and opeApi calls into the page. initView creates the video helper, the
 * bridge and the chrome client, then starts loading. The bridge's callback marks the page loaded,
 * which decides both the back key and when the first-open event fires. show registers account,
 * screen, network, display and recover-video listeners and pushes pending recharge and orientation
 * notices; dismiss removes them. The chrome client hands full-screen video to
 * FullscreenVideoHelper and checks the message red dot once loading completes.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.m4399.operate.ReportEvent;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AndroidVersion;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ui.BaseDialog.DialogConfig;
import cn.m4399.operate.support.ui.WebViewDialog;
import cn.m4399.operate.message.store.ReadMessageStore;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.MessageRequest;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeState;
import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.Observable;
import java.util.Observer;

public class UserCenterDialog extends WebViewDialog implements Observer {
    private final boolean landscape;
    private final String source;
    private BroadcastReceiver screenReceiver;
    private DialogHelper.DisplayChangeListener displayListener;
    /**
     * True after the bridge reports the page loaded and false again after a load error; while
     * false, the back key cancels the dialog.
     */
    private boolean pageLoaded;
    /**
     * While false, the first moment the page is both loaded and shown, it receives
     * opeApi.onFirstOpenWindow.
     */
    private boolean wasOpened;
    /**
     * Created in initView, so onStart and onStop rely on initView having run first.
     */
    private VideoStateHelper videoHelper;
    /**
     * Built once so the same instance is registered in show and unregistered in dismiss.
     */
    private final RecoverVideoReceiver recoverReceiver;

    public UserCenterDialog(@NonNull Activity activity, String url, String source, boolean wasOpened, boolean landscape) {
        super(activity, url,
                2, buildConfig());
        setOwnerActivity(activity);
        this.source = source;
        this.wasOpened = wasOpened;
        this.landscape = landscape;
        this.recoverReceiver = new RecoverVideoReceiver();
    }

    private static DialogConfig buildConfig() {
        DialogConfig config = new DialogConfig();
        config.layout(ResourceUtils.layout("m4399_ope_uc_dialog"));
        config.width(WindowManager.LayoutParams.MATCH_PARENT);
        config.animation(ResourceUtils.style("m4399.Operate.Anim.New.UserCenterDialog"));
        config.theme(ResourceUtils.style("m4399.Operate.UserCenterDialog.Theme"));
        config.cancelable(true);
        return config;
    }

    @Override
    protected void initView() {
        super.initView();
        // Built after super.initView because it wraps the webView set up there.
        videoHelper = new VideoStateHelper(getOwnerActivity().getApplication(), webView);
        webView.initSettings();
        webView.addJsInterface(new UserCenterJsInterface(
                getOwnerActivity(),
                webView,
                this,
                source,
                new Callback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        // Covers the page loading after show: with wasOpened false and the page
                        // not yet loaded, the first callback fires onFirstOpenWindow; later
                        // callbacks see pageLoaded true and skip it. show checks the opposite
                        // order.
                        if (!wasOpened && !isPageLoaded()) {
                            webView.callJs("opeApi.onFirstOpenWindow");
                        }
                        setPageLoaded(true);
                    }
                }
        ), "opeNativeApi");

        webView.setWebChromeClient(new UserCenterChromeClient(webView));
        webView.startLoading();

        watchTouchOutside();
    }

    private void watchTouchOutside() {
        // Band sizes for the outside-touch test, read once from the window when the view is built.
        int flagWidth = DialogHelper.dimension(getWindow(), "right");
        int flagHeight = DialogHelper.dimension(getWindow(), "height");

        findViewById(ResourceUtils.id("m4399_native_webview")).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    boolean outside;
                    // Portrait: a touch within flagHeight of the bottom counts as outside, e.g.
                    // height 2000 and flagHeight 800 make any y above 1200 outside. Landscape: a
                    // touch left of width minus flagWidth counts, e.g. width 2400 and flagWidth
                    // 1000 make any x below 1400 outside.
                    if (AppContext.instance().options().isPortrait()) {
                        outside = y > v.getHeight() - flagHeight;
                    } else {
                        outside = x < v.getWidth() - flagWidth;
                    }
                    if (outside) {
                        DialogHelper.handleOutsideTouch(getOwnerActivity());
                    }
                }
                // Returning false lets the web view still receive every touch, including those
                // treated as outside.
                return false;
            }
        });
    }

    private void setVideoMuted(boolean mute) {
        // %b writes the Java boolean as true or false into the script.
        String script = String.format("{document.getElementById('thread_video').muted = %b;}", mute);
        runScript(script);
    }

    private void runScript(@NonNull String script) {
        // The evaluate path is used from API 19; older devices run the same script by loading it
        // as a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluate(script, null);
        } else {
            webView.loadPage("javascript:" + script);
        }
    }

    private void pauseVideo() {
        runScript("{document.getElementById('thread_video').pause();}");
    }

    private void playVideo() {
        runScript("{document.getElementById('thread_video').play();}");
    }

    private void reportRedDot() {
        new MessageRequest().fetch(new Callback<ReportEvent>() {
            @Override
            public void onResult(Result<ReportEvent> event) {
                // A failed fetch leaves the red dot untouched.
                if (!event.isSuccess()) {
                    return;
                }
                String id = event.data().json().optString("id");
                // optString gives an empty id when the field is missing, and the red dot is shown
                // unless ReadMessageStore has that id marked read.
                if (!new ReadMessageStore().isRead(id)) {
                    webView.callJs("opeApi.onMSGRedDotVisible");
                }
            }
        });
    }

    private void syncVideoState() {
        // Always mutes first; the video is then paused or played to match the recorded state, and
        // any other state leaves playback as it is.
        setVideoMuted(true);
        String status = AndroidVersion.videoState();
        if (AndroidVersion.isPaused(status)) {
            pauseVideo();
        } else if (AndroidVersion.isPlaying(status)) {
            playVideo();
        }
    }

    private void registerRecoverReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE");
        // Local broadcast only, matching the action that FullscreenVideoFragment sends when its
        // player is dismissed.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(recoverReceiver, filter);
    }

    private void unregisterRecoverReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(recoverReceiver);
    }

    public void setPageLoaded(boolean pageLoaded) {
        this.pageLoaded = pageLoaded;
    }

    public void setWasOpened(boolean wasOpened) {
        this.wasOpened = wasOpened;
    }

    /**
     * 加载一个空白页
     */
    public void loadBlankPage() {
        webView.loadPage("about:blank");
    }

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    @Override
    public void onLoadError(String url, String msg) {
        super.onLoadError(url, msg);
        View root = findViewById(ResourceUtils.id("m4399_ope_id_container"));
        // Swaps the web view for the error container and hides the toolbar; clearing pageLoaded
        // makes the back key cancel the dialog until the bridge reports a load again.
        root.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        DialogHelper.dismissAttachedDialogs(getOwnerActivity());
        DialogHelper.setToolbarVisibility(this, View.GONE);
        setPageLoaded(false);
        errorView.findViewById(ResourceUtils.id("m4399_webview_error_view_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps while offline are ignored, leaving the error view up.
                        if (!ActivityChecker.isNetworkAvailable()) {
                            return;
                        }
                        DialogHelper.setToolbarVisibility(UserCenterDialog.this, View.VISIBLE);
                        webView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        root.setVisibility(View.GONE);
                        // Views are restored before reloading pageUrl; pageLoaded stays false
                        // until the bridge callback fires for the new load.
                        webView.reloadPage(pageUrl);
                    }
                });
    }

    @Override
    public void dismiss() {
        // Removes what show registered; the account observer and screen receiver go before
        // super.dismiss, the rest after it.
        AccountProvider.instance().unsubscribe(this);
        DialogHelper.unregisterScreenReceiver(getOwnerActivity(), screenReceiver);
        super.dismiss();
        DialogHelper.setUserCenterShowing(false);
        NetworkHelper.unregister(getOwnerActivity());
        DialogHelper.unregisterDisplayListener(getOwnerActivity(), displayListener);
        unregisterRecoverReceiver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogHelper.initWindow(getWindow());
    }

    @Override
    public void onDetachedFromWindow() {
        // 有意不调用父类实现
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is always consumed: a loaded page handles it through opeApi.onBackPressed,
            // otherwise the dialog is cancelled.
            if (isPageLoaded()) {
                webView.callJs("opeApi.onBackPressed");
            } else {
                cancel();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The helper is started before it is attached, and onStop reverses this by detaching
        // before stopping.
        videoHelper.start();
        videoHelper.attach(getOwnerActivity());
        webView.resumePage();
    }

    @Override
    protected void onStop() {
        super.onStop();
        videoHelper.detach(getOwnerActivity());
        videoHelper.stop();
        webView.pausePage();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // 去掉记录中的用户 uid 前缀后传给网页
        String status = AccountProvider.instance().couponStore().data().toString()
                .replaceAll(AccountProvider.instance().currentUser().uid + "-", "");
        // Runs on every focus change, gained or lost. Example: uid 123 and stored data [123-a,
        // 123-b] send [a, b] to the page.
        if (webView != null) {
            webView.callJs("opeApi.couponRenderStatus", status);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void show() {
        super.show();
        // The flag is raised only after super.show has put the dialog on screen, and lowered again
        // in dismiss.
        DialogHelper.setUserCenterShowing(true);

        if (landscape) {
            // Sent on every show while landscape is true, not only the first.
            webView.callJs("opeApi.onChangeScreen");
        }

        DialogHelper.bindDialog(this);
        AccountProvider.instance().subscribe(this);
        // Kept so dismiss can unregister the same receiver.
        screenReceiver = DialogHelper.registerScreenReceiver(getOwnerActivity(), this, "userCenter");
        NetworkHelper.register(getOwnerActivity(), new NetworkHelper.NetworkChangeListener() {
            @Override
            public void onChanged(String networkState) {
                if (webView != null) {
                    webView.callJs("opeApi.networkChange", networkState);
                }
            }
        });

        DialogHelper.fitWindow(getWindow());

        // Covers the page loading before show: a loaded page that has not been opened gets
        // onFirstOpenWindow now; the bridge callback in initView covers the other order.
        if (!wasOpened && isPageLoaded()) {
            webView.callJs("opeApi.onFirstOpenWindow");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            displayListener = new DialogHelper.DisplayChangeListener() {
                @Override
                public void onDisplayChanged(int displayId) {
                    super.onDisplayChanged(displayId);
                    // The refit is skipped unless ActivityChecker reports the owner activity
                    // valid.
                    if (ActivityChecker.isValid(getOwnerActivity())) {
                        DialogHelper.fitWindow(getWindow());
                    }
                }
            };
            DialogHelper.registerDisplayListener(getOwnerActivity(), displayListener);
        }
        // Checked on each show, so a recharge finished while the dialog was hidden is reported
        // once, on the next show.
        if (RechargeState.instance().isFinished()) {
            webView.callJs("opeApi.onRecharge");

            // 通知网页后，重置状态
            RechargeState.instance().setFinished(false);
        }

        // Registered on each show and removed again in dismiss.
        registerRecoverReceiver();
    }

    @Override
    public void update(Observable observable, Object data) {
        // 登录状态发生变化
        if (data instanceof UserModel) {
            if (webView != null) {
                // Unlike CouponVerifyDialog, a login change keeps this dialog open: the page
                // refreshes its user, and dialogs attached to the owner activity are dismissed.
                webView.callJs("opeApi.onUserRefresh");
            }
            DialogHelper.dismissAttachedDialogs(getOwnerActivity());
        }
    }

    private class UserCenterChromeClient extends AlWebView.ChromeClient {

        /**
         * One-shot flags per chrome client: firstLoad shows the toolbar on the first progress
         * callback, and redDotPending runs the red-dot check once when loading completes.
         */
        private boolean firstLoad = true;
        private boolean redDotPending = true;

        public UserCenterChromeClient(AlWebView webView) {
            super(webView);
        }

        private void pause() {
            evaluate("{\n    let videoEle = document.getElementById('thread_video');\n    videoEle.pause();\n}");
        }

        private void evaluate(@NonNull String script) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                UserCenterDialog.this.webView.evaluate(script, null);
            } else {
                UserCenterDialog.this.webView.loadPage("javascript:" + script);
            }
        }

        private void setMuted(boolean mute) {
            evaluate(String.format("{\n    let videoEle = document.getElementById('thread_video');\n    videoEle.muted = %b;\n}\n",
                    mute));
        }

        private void play() {
            evaluate("{\n    let videoEle = document.getElementById('thread_video');\n    videoEle.play();\n}");
        }

        @Override
        public void onHideCustomView() {
            // 退出全屏播放
            FullscreenVideoHelper.dismissActive();
            // Closes the full-screen host first, then mutes the inline video and restores its
            // paused or playing state.
            syncVideoState();
            setMuted(true);
            String status = AndroidVersion.videoState();
            if (AndroidVersion.isPaused(status)) {
                pause();
            } else if (AndroidVersion.isPlaying(status)) {
                play();
            }
        }

        @Override
        public void onShowCustomView(@NonNull View contentView, @NonNull WebChromeClient.CustomViewCallback callback) {
            // The web view's full-screen content goes to a separate host activity; back or the
            // overlay's close reaches onCustomViewHidden through this callback.
            FullscreenVideoHelper.launch(getOwnerActivity(), videoHelper, contentView, new Callback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    callback.onCustomViewHidden();
                }
            });
            // In full screen the video plays with sound.
            setMuted(false);
            play();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress > 99 means the load reached 100; clearing the flag keeps later loads of
            // the page from checking again.
            if (newProgress > 99 && redDotPending) {
                reportRedDot();
                redDotPending = false;
            }

            if (firstLoad) {
                DialogHelper.setToolbarVisibility(UserCenterDialog.this, View.VISIBLE);
                firstLoad = false;
            }
        }
    }

    public class RecoverVideoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action check filters out any other intent delivered to this receiver.
            if ("VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE".equals(intent.getAction())) {
                syncVideoState();
            }
        }
    }
}
