/*
 * Decides after a login whether to show a phone-binding web page, and reports the outcome through
 * a callback. parseBindPhoneConfig reads each login response and stores in static fields whether
 * binding is on, whether it may be skipped, and the page title and url. startBindPhone later reads
 * those fields and asks BindPhoneChecker, then either answers OK at once or opens
 * BindPhoneFragment. The fragment collects codes from the page script and answers the stored
 * callback in onDestroy. Because all of this state is static, the parse must run before the start,
 * and only the latest caller's callback is kept.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import cn.m4399.operate.StatusListener;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ui.ToolbarBuilder;
import cn.m4399.operate.support.ui.HtmlFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.TranslucentFragment;
import cn.m4399.operate.main.bindphone.BindPhoneChecker;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class LoginBindPhone {
    /**
     * Set by startBindPhone and read by both the checker listener and BindPhoneFragment.onDestroy;
     * a second start replaces the first caller's callback.
     */
    private static Callback<Void> bindPhoneCallback;
    /**
     * Written only by parseBindPhoneConfig. skippable keeps its last value when a later response
     * turns binding off.
     */
    private static boolean bindPhoneEnabled, skippable;
    private static String bindPhoneTitle, bindPhoneUrl;

    public static void startBindPhone(final Activity activity, Callback<Void> callback) {
        // With a dead activity this returns without calling the callback at all.
        if (!ActivityChecker.isAlive(activity)) return;

        // When binding is off or no url is stored, the callback gets OK and no page opens.
        if (!bindPhoneEnabled || TextUtils.isEmpty(bindPhoneUrl)) {
            // No actions
            callback.onResult(Result.OK);
            return;
        }

        bindPhoneCallback = callback;
        // The bind page opens only when the checker reports 0; any other status answers OK.
        BindPhoneChecker.check(new StatusListener() {
            @Override
            public void onStatus(int result, @Nullable String token) {
                if (result == 0) {
                    HtmlFragment.Builder builder = HtmlFragment.builder();
                    builder.fragment(BindPhoneFragment.class);
                    builder.title(bindPhoneTitle);
                    builder.url(bindPhoneUrl);
                    builder.mode(0);
                    // Opens BindPhoneFragment inside OperateActivity, using the stored title and
                    // url.
                    builder.start(activity, OperateActivity.class);
                } else {
                    // No binding to do (or no answer): the login goes on.
                    bindPhoneCallback.onResult(Result.OK);
                }
            }
        });
    }

    /**
     * Called from OauthModel.isSuccess for every login response, so each response refreshes this
     * config. A missing "connects" object, or an event that is not a "redirect" to a "phone" url,
     * turns binding off.
     */
    public static void parseBindPhoneConfig(JSONObject server) {
        // Every response resets the config, so a response without "connects" disables binding left
        // over from an earlier login.
        JSONObject connects = server.optJSONObject("connects");
        if (connects == null) {
            bindPhoneEnabled = false;
            return;
        }

        JSONObject event = connects.optJSONObject("event");
        // optString returns an empty string for a missing key, so equals cannot throw here.
        if (event != null && event.optString("type").equals("redirect")) {
            JSONObject url = event.optJSONObject("url");
            if (url != null && url.optString("type").equals("phone")) {
                // Skipping is allowed whenever the event has any btn_skip object, whatever that
                // object contains.
                skippable = event.optJSONObject("btn_skip") != null;
                bindPhoneTitle = event.optString("title");
                bindPhoneEnabled = true;

                // Hide the title bar.
                String[] splitUrl = url.optString("value").split("#");
                // For example, "page#/bind" becomes "page?isHideTop=1#/bind". A value without "#"
                // does not split, so it falls to the branch below.
                if (splitUrl.length > 1) {
                    bindPhoneUrl = splitUrl[0] + "?isHideTop=1#" + splitUrl[1];
                } else {
                    // With no fragment part the url is used unchanged, so the hide-top flag is not
                    // added.
                    bindPhoneUrl = url.optString("value");
                }
            } else {
                bindPhoneEnabled = false;
            }
        } else {
            bindPhoneEnabled = false;
        }
    }

    /**
     * Hosts the binding page. It closes on a script onResult, on any UserModel notified by
     * AccountProvider, or on a state change, and it reports to the stored callback in onDestroy.
     */
    public static class BindPhoneFragment extends TranslucentFragment implements Observer {
        /**
         * Holds the last code sent by the page through onResult or result; it stays 0 if the page
         * never reports.
         */
        private int resultCode;
        private String resultData;

        @Override
        protected void setupViews() {
            super.setupViews();

            if (!ActivityChecker.isAlive(getActivity())) return;

            // A non-skippable page cannot be cancelled by the user.
            setCancelable(skippable);
            // Observes login event.
            AccountProvider.instance().registerObserver(this);

            // The page script reaches onResult and result through the name "bindPhoneCallback".
            webView.addJsInterface(this, "bindPhoneCallback");

            new ToolbarBuilder(findView(ResourceUtils.viewId("m4399_navigation_bar")))
                    .build(ResourceUtils.layoutId("m4399_ope_extension_nav_tools_single_text"),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });

            // When skipping is allowed, the right navigation item shows the skip text and the
            // return button is hidden. Otherwise the right item is hidden.
            if (skippable) {
                TextView skipAction = (TextView) findView(ResourceUtils.viewId("m4399_operate_nav_right"));
                skipAction.setText(ResourceUtils.getString(ResourceUtils.stringId("m4399_ope_account_bind_skip")));
                skipAction.setTextSize(14);
                skipAction.setTextColor(ResourceUtils.getColor(ResourceUtils.colorId("m4399_ope_color_bind_skip")));
                showNavigationItem(ResourceUtils.viewId("m4399_nav_return"), false);
                return;
            }

            showNavigationItem(ResourceUtils.viewId("m4399_operate_nav_right"), false);
        }

        @Override
        public void onDestroy() {
            // Codes 1 and 2 count as success, and so does any close while skippable. For example,
            // a skippable page closed with code 0 still reports success code 0. Every other close
            // reports failure code 1 and turns auto login off.
            if (resultCode == 2 || resultCode == 1 || skippable) {
                bindPhoneCallback.onResult(new Result<Void>(0, true, resultData));
            } else {
                // Binding was required but not completed: turn off auto login.
                AccountHelper.setAutoLogin(false);
                bindPhoneCallback.onResult(new Result<Void>(1, false, resultData));
            }

            AccountProvider.instance().unregisterObserver(this);
            super.onDestroy();
        }

        @JavascriptInterface
        @Keep
        public void onResult(int code, String data) {
            resultCode = code;
            resultData = data;

            finish();
        }

        /**
         * Returning true consumes the back press, so back only leaves when skipping is allowed.
         */
        @Override
        public boolean onBackPressed() {
            // Back is consumed unless skipping is allowed.
            return !skippable;
        }

        @JavascriptInterface
        @Keep
        public void result(int code, String data) {
            resultCode = code;
            resultData = data;
            // Code 1 hides the skip item, leaving no skip button on screen.
            if (resultCode == 1) {
                showNavigationItem(ResourceUtils.viewId("m4399_operate_nav_right"), false);
            }
        }

        @Override
        public void update(Observable o, Object arg) {
            // Any UserModel notification closes the page, for example one from a new login.
            if (arg instanceof UserModel) {
                finish();
            }
        }

        @Override
        protected void onStateChanged() {
            finish();
        }
    }
}
