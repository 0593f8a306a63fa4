/*
 * Adds a JavaScript bridge named bindPhoneCallback to the account page's web view. Through it the
 * page writes its code into the public result field and may close the dialog. result holds the
 * last code the page sent.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

/**
 * The user center's bind-phone page. As on the login's bind page, the page reports through
 * "bindPhoneCallback": result(code, data) keeps the code, onResult(code, data) keeps it and
 * closes. Codes 1 and 2 mean the phone was bound; result stays 0 when the page reported none.
 */
public class BindPhoneDialog extends AccountPageDialog {
    public int result;

    public BindPhoneDialog(Activity activity, String title, String url, boolean showClose) {
        this(activity, false, title, url, showClose);
    }

    BindPhoneDialog(Activity activity, boolean fullScreen, String title, String url, boolean showClose) {
        super(activity, fullScreen, title, url, showClose);
    }

    @Override
    protected void initView() {
        super.initView();
        webView.addJsInterface(new ResultBridge(), "bindPhoneCallback");
    }

    @Keep
    public class ResultBridge {
        @JavascriptInterface
        public void onResult(int code, String data) {
            result = code;
            // Bridge calls arrive on a background thread, so the dismiss is posted to the web
            // view's thread. result is set first, so it is in place when the dialog goes.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }

        @JavascriptInterface
        public void result(int code, String data) {
            result = code;
        }
    }
}
