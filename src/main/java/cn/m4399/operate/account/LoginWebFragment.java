/*
 * Runs the web login page and turns its OAuth callback into a login result for UserSession.
 * loadOauthPage loads startUrl and intercepts two kinds of url. The OAuth callback url is posted
 * to the server behind a loading dialog, and urls containing "sdk_54kf" open a customer-service
 * page. The response goes through handleLoginResponse, which may run captcha verification and post
 * again with the answer. Most paths end in onLoginResult or reportLoginCallback, which dismiss the
 * dialog, close the fragment and dispatch the result. Back presses step through page history, then
 * cancel with code 18.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ApkDownloader;
import cn.m4399.operate.DialogCallback;
import cn.m4399.operate.EventReport;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.account.verify.CaptchaResult;
import cn.m4399.operate.account.verify.CaptchaVerifier;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.SdkVersion;
import cn.m4399.operate.support.Toast2;
import cn.m4399.operate.support.ui.LoadingDialog;
import cn.m4399.operate.support.ui.HtmlFragment;
import cn.m4399.operate.component.CustomerServiceLauncher;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.component.webview.PageListener;
import cn.m4399.operate.support.component.webview.UrlHandler;
import cn.m4399.operate.support.network.ApiRequest;

import java.io.File;

public class LoginWebFragment extends HtmlFragment {
    /**
     * Read in onPrepare and passed to the helper when the page asks for an app-based OAuth login.
     */
    private String oauthAction;
    private OauthLoginHelper oauthHelper;
    /**
     * Created in loginWithOauthCode; the result paths dismiss it, so they need that method to have
     * run first.
     */
    private LoadingDialog loadingDialog;

    /**
     * Only non-null data and user are checked, not success, before the account type is saved. The
     * fragment finishes before the result is dispatched.
     */
    private void onLoginResult(Result<OauthModel> result) {
        loadingDialog.dismiss();
        /*
         * Save user model.
         */
        if (result.getData() != null) {
            UserModel user = result.getData().user;
            if (user != null) Prefs.put("key_login_type", user.accountType);
        }
        finish();
        UserSession.get().dispatch(result);
    }

    /**
     * Posts the same callback url again with the captcha answer. A failure is reported; a success
     * goes back through handleLoginResponse, so a further verification can be requested.
     */
    private void retryLoginWithCaptcha(final String url, CaptchaResult captcha) {
        ApiRequest request = ApiRequest.post();
        request.url(url);
        request.param("captcha", captcha.getCaptcha());
        request.execute(OauthModel.class, new Callback<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> result) {
                if (!result.isSuccess()) {
                    reportLoginCallback(url, result);
                    return;
                }

                handleLoginResponse(url, result);
            }
        });
    }

    private void reportLoginCallback(String url, Result<OauthModel> result) {
        loadingDialog.dismiss();
        // Report the failed login.
        EventReport event = new EventReport();
        event.name("login.web.calllback");
        event.url(url);
        event.code(result.getCode());
        event.message(result.getMessage());
        event.report();

        UserSession.get().dispatch(result);
        finish();
    }

    private void loginWithOauthCode(final String url) {
        // Shown before the post and dismissed on each result path.
        loadingDialog = new LoadingDialog(getActivity(), ResourceUtils.stringId("m4399_ope_loading"));
        loadingDialog.show();

        ApiRequest request = ApiRequest.post();
        request.url(url);
        request.execute(OauthModel.class, new Callback<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> result) {
                if (!result.isSuccess()) {
                    reportLoginCallback(url, result);
                    return;
                }

                handleLoginResponse(url, result);
            }
        });
    }

    private void handleLoginResponse(final String url, Result<OauthModel> result) {
        OauthModel oauthResult = result.getData();

        // True for codes 101, 103 and 104, the same codes for which OauthModel builds a
        // verifyModel.
        if (oauthResult.isVerifyRequired()) {
            if (ActivityChecker.isAlive(getActivity())) {
                new CaptchaVerifier().verify(getActivity(), oauthResult.verifyModel, "",
                        new Callback<CaptchaResult>() {
                            @Override
                            public void onResult(Result<CaptchaResult> result) {
                                // A cancellation is recognized by comparing the message with the
                                // cancelled string resource. The page then reloads and the dialog
                                // closes without dispatching, so the user can try again.
                                if (result.isSuccess()) {
                                    retryLoginWithCaptcha(url, result.getData());
                                } else {
                                    // The verification was cancelled by the user.
                                    if (ResourceUtils.getString(ResourceUtils.stringId("m4399_ope_verify_cancelled"))
                                            .equals(result.getMessage())) {
                                        loadOauthPage();
                                        loadingDialog.dismiss();
                                    } else {
                                        // verify error
                                        onLoginResult(new Result<OauthModel>(result));
                                    }
                                }
                            }
                        });
            } else {
                // With a dead activity no verification is shown, and the response goes straight to
                // onLoginResult.
                onLoginResult(new Result<OauthModel>(result));
            }
        } else {
            // login ok, or error
            onLoginResult(result);
            UserSession.get().onLoginFinished();
        }
    }

    private void loadOauthPage() {
        webView.load(startUrl, new PageListener() {
            @Override
            public void onPageLoaded(String url, String statusCode) {
                // The base page handling runs first, then the load is reported with the url, user
                // agent and status.
                LoginWebFragment.super.onPageLoaded(url, statusCode);

                // Report the page load.
                EventReport event = new EventReport();
                event.name("login.web.load_url");
                event.url(url);
                event.userAgent(webView.getUserAgent());
                event.message(statusCode);
                event.report();
            }
        }, new UrlHandler() {
            @Override
            public boolean matches(String url) {
                // OAuth callback carrying the final result.
                return url.startsWith("https://m.4399api.com/openapi/oauth-callback.html");
            }

            @Override
            public boolean handle(WebView view, String url) {
                // The callback url itself is posted to the server, which carries the OAuth code.
                loginWithOauthCode(url);
                return true;
            }
        }, new UrlHandler() {
            @Override
            public boolean matches(String url) {
                return url.contains("sdk_54kf");
            }

            @Override
            public boolean handle(WebView view, String url) {
                HtmlFragment.Builder builder = CustomerServiceLauncher.newBuilder();
                builder.url(url);
                builder.start(getActivity(), OperateActivity.class);
                return false;
            }
        });
    }

    @Override
    protected boolean onPrepare() {
        // Requires arguments; with none, getArguments returns null and this call throws.
        oauthAction = getArguments().getString("LoginRelayFragment.KEY_ACTION_OAUTH",
                "com.m4399.gamecenter.action.OAUTH");
        oauthHelper = new OauthLoginHelper();

        return super.onPrepare();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarded unfiltered to the same helper that doOauthLogin uses.
        oauthHelper.handleActivityResult(getActivity(), requestCode, resultCode, data);
    }

    /**
     * The script bridge and downloader are attached before the first load, so the page can use
     * them at once.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Enable WeChat OAuth support.
        webView.addJsInterface(new WechatSupport(), "javaWechatLoginSupport");
        // Support downloading GameBox.
        webView.setDownloader(new GameBoxDownloader());

        loadOauthPage();
        ActivityUtils.setupWindow(getActivity());

    }

    @Override
    public boolean onBackPressed() {
        // While goBack can step back toward startUrl, back stays inside the page. Otherwise the
        // fragment closes and dispatches a cancelled result with code 18. The press is consumed in
        // both cases.
        if (!webView.goBack(startUrl)) {
            finish();
            UserSession.get().dispatch(new Result<>(18, false,
                    ResourceUtils.stringId("m4399_ope_account_login_user_cancelled")));
        }

        return true;
    }

    @Keep
    public class WechatSupport {
        @JavascriptInterface
        public void doOauthLogin() {
            oauthHelper.login(LoginWebFragment.this, oauthAction);
        }

        @JavascriptInterface
        public int getUrlStatus(String url) {
            // Returns the status ApkDownloader reports for this url and the fixed package name.
            return ApkDownloader.query(url, "com.m4399.gamecenter").getStatus();
        }

        @JavascriptInterface
        @Deprecated
        public boolean isGameBoxInstalled() {
            return ActivityChecker.isGameBoxInstalled();
        }

        @JavascriptInterface
        @Deprecated
        public boolean isWechatInstalled() {
            return ActivityChecker.isWechatInstalled();
        }

        @JavascriptInterface
        @Deprecated
        public void startDownloadGameBox() {
            if (ActivityChecker.isAlive(getActivity())) {
                // Methods marked JavascriptInterface run off the UI thread, so the download is
                // started on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ApkDownloader downloader = new ApkDownloader();
                        downloader.download(AccountProvider.instance().getConfig().gameBox.downloadUrl, "com.m4399.gamecenter");
                    }
                });
            }
        }
    }

    private static class GameBoxDownloader extends ApkDownloader {
        @Override protected void onDownloadTask(DialogCallback callback) {
            // Status 0 only logs. Status 8 installs the saved file, or restarts the download if
            // the file is gone. Status 2 shows a running toast. Any other status starts the
            // download.
            final int status = ApkDownloader.query(callback.getUrl(), "com.m4399.gamecenter").getStatus();
            switch (status) {
                case 0:
                    Logger.info("game box already download and use it");
                    break;
                case 8:
                    if (!new File(callback.getFilePath()).exists()) {
                        Toast2.show(ResourceUtils.stringId("m4399_download_toast_pending"));
                        callback.start();
                        return;
                    }
                    // If installApk returns false, a different toast is shown.
                    if (SdkVersion.installApk(callback.getFilePath())) {
                        Toast2.show(ResourceUtils.stringId("m4399_download_toast_success"));
                    } else {
                       Toast2.show(ResourceUtils.stringId("m4399_download_toast_open_file"));
                    }
                    break;
                case 2:
                    Toast2.show(ResourceUtils.stringId("m4399_download_toast_running"));
                    break;
                default:
                    callback.start();
                    Toast2.show(ResourceUtils.stringId("m4399_download_toast_pending"));
            }
        }

        @Override
        public void start(String uri) {
            // Every download started through the callback uses the fixed package name.
            super.download(uri, "com.m4399.gamecenter");
        }
    }
}
