/*
 * Hosts a web page in a translucent fragment and lets the page report that the user's real-name or
 * guardian data changed. The page reports this either by calling the finishActivity bridge method,
 * which also closes the fragment, or by sending a matching event name to send. Both paths set
 * realNameUpdated. If the flag is set when the fragment is destroyed, verifyRealName refreshes the
 * user and reruns the login flow's refresh step, and on success broadcasts
 * AbsAntiDialog.ACTION_AUTH_UPDATED.
 */
package cn.m4399.operate.aga.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.account.LoginResults;
import cn.m4399.operate.account.UserSession;
import cn.m4399.operate.aga.anti.AbsAntiDialog;
import cn.m4399.operate.component.TranslucentFragment;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.Toast2;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;

import org.json.JSONException;
import org.json.JSONObject;

public class ForeignFragment extends TranslucentFragment {
    /**
     * Written from JavaScript bridge calls and read in onDestroy; it stays false unless the page
     * reports a matching event, and it is never cleared.
     */
    private boolean realNameUpdated;

    private void verifyRealName() {
        // The activity is captured before the callbacks run, since they run while the fragment is
        // being torn down. If the activity was already null at capture, the broadcast is skipped.
        final Activity activity = getActivity();
        AccountProvider.getInstance().refreshUser(new Callback<UserModel>() {
            @Override
            public void onResult(final Result<UserModel> result) {
                if (result.isSuccess()) {
                    // Refresh user.
                    AccountProvider.getInstance().getLoginFlow().onUserRefreshed(
                            result.data(), false, true, new Callback<PopupConfig>() {
                                @Override
                                public void onResult(Result<PopupConfig> result) {
                                    // On failure only the message is shown. Otherwise the
                                    // broadcast is sent, the login results are reset if needed,
                                    // and the login flow is finished, in that order.
                                    if (LoginResults.isFailed(result)) {
                                        Toast2.show(result.message());
                                    } else {
                                        Intent intent = new Intent(AbsAntiDialog.ACTION_AUTH_UPDATED);
                                        if (activity != null) {
                                            activity.sendBroadcast(intent);
                                        }
                                        if (LoginResults.needsReset(result)) {
                                            LoginResults.reset();
                                        }
                                        AccountProvider.getInstance().getLoginFlow().finish();
                                    }
                                }
                            }
                    );
                } else {
                    Toast2.show(result.message());
                }
            }
        });

        // Runs right after the refresh is requested, without waiting for its result, so the
        // session dispatches CANCELLED whichever way the refresh ends.
        UserSession.get().dispatch(Result.CANCELLED);
    }

    @Override
    public void onDestroy() {
        // The check runs before super.onDestroy, so the refresh starts while the base fragment is
        // still intact.
        if (realNameUpdated) {
            verifyRealName();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Both bridges are registered before super.onViewCreated runs. 'android' exposes the inner
        // object's device and finishActivity methods, and 'AppBridge' exposes send.
        webView.addJavascriptInterface(new ForeignJsInterface(), "android");
        webView.addJavascriptInterface(this, "AppBridge");

        super.onViewCreated(view, savedInstanceState);
    }

    @Keep
    private class ForeignJsInterface {
        @JavascriptInterface
        public String device() {
            return AccountProvider.getInstance().getDeviceInfo();
        }

        @JavascriptInterface
        public void finishActivity(String msg) {
            // The msg argument is ignored. The flag is set before close so that onDestroy sees it.
            realNameUpdated = true;
            close();
        }
    }

    @JavascriptInterface
    @Keep
    public void send(String json) {
        try {
            // Malformed JSON is only logged and leaves the flag unchanged. A missing name defaults
            // to an empty string, which matches none of the three event names.
            JSONObject jsonObject = new JSONObject(json);
            String name = jsonObject.optString("name", "");
            // Only the event name matters here.
            if ("sec:abroad/realname/success".equals(name)
                    || "sec:guardian/updated".equals(name)
                    || "sec:realname/updated".equals(name)) {
                realNameUpdated = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
