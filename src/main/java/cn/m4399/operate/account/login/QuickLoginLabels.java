/*
 * Fetches and caches the server config for the quick-login screen. It holds the labels and links
 * of up to two extra login buttons, the initial state of the agreement check and the privacy
 * entries. fetchLabels reuses a parsed config for three minutes and otherwise sends a signed
 * request with device, user state and top_bar. applyLabels then shows or hides the two title views
 * on an activity. applyLabels, isAgreementChecked and getPrivacies read labels directly, so a
 * successful fetchLabels must come first.
 */
package cn.m4399.operate.account.login;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickLoginLabels {
    private LabelConfig labels;


    public void applyLabels(final Activity activity) {

        final TextView titleLeft = activity.findViewById(ResourceUtils.id("m4399_ope_extra_login_left"));
        final TextView titleRight = activity.findViewById(ResourceUtils.id("m4399_ope_extra_login_right"));

        // Returns before labels is read when the layout lacks either view.
        if (titleLeft == null || titleRight == null) {
            return;
        }

        LabelConfig quickLogin = labels;

        // A null or empty name hides that button; text is set only on a shown button.
        boolean isShowLeft = !TextUtils.isEmpty(quickLogin.leftName);
        if (isShowLeft) {
            titleLeft.setText(quickLogin.leftName);
        }
        titleLeft.setVisibility(isShowLeft ? View.VISIBLE : View.GONE);

        boolean isShowRight = !TextUtils.isEmpty(quickLogin.rightName);
        if (isShowRight) {
            titleRight.setText(quickLogin.rightName);
        }
        titleRight.setVisibility(isShowRight ? View.VISIBLE : View.GONE);

        // A third view is visible only when both buttons are shown.
        activity.findViewById(ResourceUtils.id("")).setVisibility(isShowRight && isShowLeft ? View.VISIBLE : View.GONE);
    }

    public void fetchLabels(final Callback<LabelConfig> callback) {
        // isValid compares the wall clock with expiredAt, so changing the device clock can stretch
        // or cut the cache window.
        if (labels != null && labels.isValid()) {
            Logger.verbose("Use cached quick login labels: %s", labels);
            callback.onResult(new Result<>(Result.SUCCESS, labels));
            return;
        }

        // Request new config of labels
        final Map<String, String> params = new HashMap<>();
        params.put("device", AccountProvider.getInstance().getDevice());
        params.put("state", AccountProvider.getInstance().getUser().state);
        params.put("top_bar", "1");

        ApiRequest api = ApiRequest.createSigned();
        api.setUrl("https://login.example/openapiv2/oauth-oneKeyEnter.html");
        api.setParams(params);
        api.request(LabelConfig.class, new Callback<LabelConfig>() {
            @Override
            public void onResult(Result<LabelConfig> result) {
                if (result.isSuccess()) {
                    // A failed fetch keeps the previous labels, even if they have expired, and
                    // still passes the failure to the callback.
                    labels = result.getData();
                }
                callback.onResult(result);
            }
        });
    }

    public boolean isAgreementChecked() {
        return labels.agreementChecked;
    }

    @NonNull
    public JSONArray getPrivacies() {
        // Never returns null, so callers can iterate without a check.
        return labels.privacies != null ? labels.privacies : new JSONArray();
    }

    public static class LabelConfig implements ResponseParser {
        // Labels and links of the two extra login buttons
        public String leftName;
        public String leftUrl;
        public String rightName;
        public String rightUrl;
        // Are the agreements checked
        public boolean agreementChecked;
        // Privacies of statement
        public JSONArray privacies;
        // Expired time of current config
        private long expiredAt;

        /**
         * expiredAt stays 0 until parse runs, so an unparsed instance is never valid.
         */
        boolean isValid() {
            return System.currentTimeMillis() < expiredAt;
        }

        @Override
        public boolean isSuccess(int code, JSONObject result) {
            JsonChecker checker = new JsonChecker();
            checker.expect(200, "code");
            checker.require("result");
            return checker.check(result);
        }

        @Override
        public void parse(JSONObject result) {
            JSONArray buttons = result.optJSONArray("buttons");
            if (buttons != null) {
                final int length = buttons.length();
                if (length > 0) {
                    // Example: a one-element buttons array fills only the left pair, so the right
                    // name stays null and applyLabels hides it.
                    leftName = buttons.optJSONObject(0).optString("name");
                    leftUrl = buttons.optJSONObject(0).optString("url");
                }
                if (length > 1) {
                    rightName = buttons.optJSONObject(1).optString("name");
                    rightUrl = buttons.optJSONObject(1).optString("url");
                }
            }

            // Only the integer 1 counts as checked; a missing key defaults to 0.
            agreementChecked = result.optInt("agreement_checked", 0) == 1;

            privacies = result.optJSONArray("privacies");

            // Cached for three minutes
            expiredAt = System.currentTimeMillis() + 180000L;
        }

        @NonNull
        @Override
        public String toString() {
            return "Entry{" +
                    "expiredAt=" + expiredAt +
                    ", nameLeft='" + leftName + '\'' +
                    ", urlLeft='" + leftUrl + '\'' +
                    ", nameRight='" + rightName + '\'' +
                    ", urlRight='" + rightUrl + '\'' +
                    ", privacyArray=" + privacies +
                    '}';
        }
    }

}
