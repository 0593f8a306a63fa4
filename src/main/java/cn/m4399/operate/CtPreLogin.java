/*
 * Wraps the telecom SDK's pre-login call. init relays only the code and message of a fresh
 * request, fetch reuses a valid stored answer, and reset makes the next fetch ask the SDK again.
 */
package cn.m4399.operate;

import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.Result;

/**
 * Holds the telecom SDK's latest pre-login answer; fetch uses it while it holds, else asks again.
 */
class CtPreLogin {
    /**
     * Every answer replaces this, even an invalid one, so a failed request discards an earlier
     * valid answer.
     */
    private PreLoginInfo info;

    void init(String appId, final StatusCallback callback) {
        Logger.debug("====== 1.2 Pre-Login telecom SDK: %s", appId);
        request(new Callback<PreLoginInfo>() {
            @Override
            public void onResult(Result<PreLoginInfo> result) {
                callback.onStatus(result.getCode(), result.getMessage());
            }
        });
    }

    void fetch(Callback<PreLoginInfo> callback) {
        if (info != null && info.isValid()) {
            // A stored answer is delivered synchronously with code 0 and an empty message.
            callback.onResult(new Result<>(0, true, "", info));
        } else {
            request(callback);
        }
    }

    void reset() {
        info = null;
    }

    private void request(final Callback<PreLoginInfo> callback) {
        CtAuth.getInstance().requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String json) {
                info = PreLoginInfo.parse(json);
                // Success here is the answer's validity, so an invalid answer reaches the callback
                // as a failure carrying its own code.
                callback.onResult(new Result<>(info.code, info.isValid(), info.message, info));
            }
        });
    }
}
