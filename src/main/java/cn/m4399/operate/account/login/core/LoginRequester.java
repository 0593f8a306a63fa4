/*
 * Posts a carrier login's fields to the given address and turns the answer into a user for the
 * listener. login merges the caller's fields with the login params, the username variants send the
 * fields as given, and all of them end in send. An answer succeeds only with code 100 and a result
 * field; otherwise an error report with the SDK, version, carrier and app id is sent and the
 * listener hears the failure.
 */
package cn.m4399.operate.account.login.core;

import cn.m4399.operate.ErrorReport;
import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.LoginListener;
import cn.m4399.operate.LoginParams;
import cn.m4399.operate.Reporter;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a carrier's one-key login result to the login address that the client config gives for
 * that carrier; the listener hears the user, and a failure is reported with the carrier SDK.
 */
public class LoginRequester {
    private final String sdk;
    private final String sdkVersion;
    private final String carrier;
    /**
     * Null until prepare or setAppId is called.
     */
    private String appId;

    public LoginRequester(String sdk, String sdkVersion, String carrier) {
        this.sdk = sdk;
        this.sdkVersion = sdkVersion;
        this.carrier = carrier;
    }

    /** The carrier SDK's app id, for the reports. */
    public void prepare(String appId) {
        this.appId = appId;
    }

    public void setAppId(String appId) {
        prepare(appId);
    }

    public void login(String api, Map<String, String> fields, LoginListener listener, LoginParams params) {
        // Copied so the caller's map stays unchanged; params entries overwrite fields with the
        // same key, so fields {a:1} with params {a:2} send a=2.
        Map<String, String> all = new HashMap<>(fields);
        if (params != null) {
            all.putAll(params);
        }
        send(api, all, listener);
    }

    public void loginByUsername(String api, Map<String, String> fields, LoginListener listener) {
        send(api, fields, listener);
    }

    public void loginWithUsername(String api, Map<String, String> fields, LoginListener listener) {
        loginByUsername(api, fields, listener);
    }

    private void send(String api, Map<String, String> fields, final LoginListener listener) {
        // A new request is created for each login.
        ApiRequest request = ApiRequest.create();
        request.setUrl(api);
        request.setParams(fields);
        request.request(LoginResponse.class, new Callback<LoginResponse>() {
            @Override
            public void onResult(Result<LoginResponse> result) {
                if (result.isSuccess()) {
                    // The listener receives the user that LoginResponse.parse filled, and deliver
                    // skips a null listener.
                    LoginManager.deliver(listener, new Result<>(result, result.getData().user));
                } else {
                    // The failure is reported before the listener hears it.
                    ErrorReport report = new ErrorReport();
                    report.setAction("login");
                    report.setSdk(sdk, sdkVersion, carrier, appId);
                    report.setResult(result);
                    Reporter.report(report.build());
                    LoginManager.notifyFailure(listener, result.getCode(), result.getMessage());
                }
            }
        });
    }

    private static class LoginResponse implements ResponseParser {
        /**
         * One user object per response, filled in place by parse.
         */
        final UserModel user = new UserModel();

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Success requires code 100 and a result field; the code argument is not used here.
            JsonChecker checker = new JsonChecker();
            checker.expect(100, "code");
            checker.require("result");
            return checker.check(json);
        }

        @Override
        public void parse(JSONObject json) {
            user.parse(json);
        }
    }
}
