/*
 * Builds the feedback URL from the provider's udid and the current user's uid and access token,
 * then opens it in a TranslucentFragment inside OperateActivity. Uri's builder encodes each value,
 * so an empty token still yields "accessToken=" in the query. A current user must exist, since uid
 * and token are read from it.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.net.Uri;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ui.HtmlFragment;

/**
 * Opens the feedback page in OperateActivity with the account's credentials, as the real-name
 * dialog does for the feedback pages (host my.portal.example, path /feedback/). Full screen
 * hides the navigation bar.
 */
public class FeedbackLauncher {
    static final String URL = "https://my.portal.example/feedback/";

    public static void openFeedback(Activity activity, boolean fullscreen) {
        AccountProvider provider = AccountProvider.getInstance();
        String url = Uri.parse(URL).buildUpon()
                .appendQueryParameter("udid", provider.getUdid())
                .appendQueryParameter("uid", provider.getUser().uid)
                .appendQueryParameter("accessToken", provider.getUser().accessToken)
                .build().toString();
        HtmlFragment.Builder builder = HtmlFragment.newBuilder();
        builder.setFragment(TranslucentFragment.class);
        builder.setNavigation(fullscreen ? 1 : 0);
        builder.setUrl(url);
        builder.start(activity, OperateActivity.class);
    }
}
