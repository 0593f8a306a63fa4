/*
 * Keeps the latest pre-login status from the UniAccountHelper SDK and decides when to reuse it or
 * request a new one. Each request replaces preLoginStatus with the parsed reply before its
 * listener runs. It also reports tracking: success through a StatTracker, failure as a StatEvent
 * carrying the raw reply. obtainPreLogin answers at once while the status is valid,
 * refreshPreLogin drops the status and asks again, and getMobile and getAccessCode read whichever
 * status is current.
 */
package cn.m4399.operate.account.onekey.wo;

import cn.m4399.operate.StatEvent;
import cn.m4399.operate.StatReporter;
import cn.m4399.operate.StatTracker;
import cn.m4399.operate.StatusCallback;
import cn.m4399.operate.account.login.CarrierType;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.Result;

import com.unicom.xiaowo.account.shield.ResultListener;

import org.json.JSONObject;

class WoPreLoginHelper {
    private String appId;
    /**
     * Null until the first reply arrives or refreshPreLogin runs.
     */
    private PreLoginStatus preLoginStatus;

    private boolean isPreLoginValid() {
        return preLoginStatus != null && preLoginStatus.isValid();
    }

    /**
     * The appId set here is used by every later request's tracker and failure event; requests made
     * before this report a null appId.
     */
    void initPreLogin(String appId, final StatusCallback listener) {
        this.appId = appId;

        requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String res) {
                Logger.info("====== 1.2 Pre-Login XiaoWo SDK: %s", isPreLoginValid());
                Logger.verbose("****** 1.2 Pre-Login XiaoWo SDK: %s", res);

                // preLoginStatus is assigned before this listener is called, so it is not null
                // here.
                listener.onStatus(preLoginStatus.resultCode, preLoginStatus.resultMsg);
            }
        });
    }

    private void requestPreLogin(final ResultListener listener) {
        final StatTracker tracker = new StatTracker();
        tracker.setSdk("wo", appId);
        tracker.setAction("pre_login");
        tracker.start();

        // The SIM operator is read before the call and reused in the failure event.
        final String carrier = CarrierType.getSimOperator();
        WoLoginSdk.getSdk().login(10000, new ResultListener() {
            @Override
            public void onResult(String res) {
                // Replaced on every reply, valid or not, so a failed reply also discards an
                // earlier valid status.
                preLoginStatus = PreLoginStatus.parse(res);
                if (isPreLoginValid()) {
                    tracker.succeed();
                } else {
                    JSONObject[] events = new JSONObject[1];
                    StatEvent event = new StatEvent();
                    event.setAction("pre_login");
                    event.put("p3rdErr", res);
                    event.setSdk("wo", "5.2.2", carrier, appId);
                    events[0] = event.toJson();
                    StatReporter.report(events);
                }

                // Handle result with the account callback.
                listener.onResult(res);
            }
        });
    }

    void refreshPreLogin() {
        // Always refresh the pre-login state no matter whether it is valid.
        preLoginStatus = new PreLoginStatus();
        // Until this reply arrives, the fresh status (non-zero code, no expiry) is invalid, so any
        // obtainPreLogin call in the meantime sends its own request.
        requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String res) {
                Logger.info("====== 5.0 Wo SDK preLogin: %s", isPreLoginValid());
                Logger.verbose("****** 5.0 Wo SDK preLogin: %s", res);
            }
        });
    }

    void obtainPreLogin(final Callback<PreLoginStatus> callback) {
        // Retrieves the pre-login properties.
        if (isPreLoginValid()) {
            // While the status is valid, the callback is answered synchronously on the caller's
            // thread without any request.
            Logger.debug("====== 2.1.0 Wo SDK use current preLogin state");

            // Use the previous valid pre-login status.
            callback.onResult(new Result<>(Result.SUCCESS));
            return;
        }

        // Otherwise, init a new pre-login result.
        requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String res) {
                Logger.info("====== 2.1.1 Wo SDK preLogin: %s", isPreLoginValid());
                Logger.verbose("****** 2.1.1 Wo SDK preLogin: %s", res);

                // Success here means the status is valid, so a zero code whose expiry has already
                // passed is still reported as a failure.
                callback.onResult(
                        new Result<>(preLoginStatus.resultCode, preLoginStatus.isValid(), preLoginStatus.resultMsg)
                );
            }
        });
    }

    String getMobile() {
        // Returns empty only before any status exists; a status without resultData, such as the
        // fresh one set by refreshPreLogin, gives null.
        return preLoginStatus != null ? preLoginStatus.mobile : "";
    }

    String getAccessCode() {
        return preLoginStatus != null ? preLoginStatus.accessCode : "";
    }
}
