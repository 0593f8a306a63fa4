/*
 * Handles the agreement fetch that comes before an auto login: a fetched agreement is shown in a
 * dialog whose answer goes to AgreeAutoLoginResultCallback, which reads this object's fields to
 * resume.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;

/**
 * Same flow as AgreeLoginCallback but for auto login: a failed fetch goes straight to loginAuto,
 * so a missing agreement does not block it.
 */
class AgreeAutoLoginCallback implements Callback<AgreementInfo> {
    /**
     * Kept so the result callback can call loginAuto again with the same arguments once the dialog
     * closes.
     */
    final Activity activity;
    final int requestCode;
    final Callback callback;

    AgreeAutoLoginCallback(Activity activity, int requestCode, Callback callback) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    @Override
    public void onResult(Result<AgreementInfo> result) {
        if (result.isSuccess()) {
            new AgreementDialog(activity, result.data(), new AgreeAutoLoginResultCallback(this)).show();
        } else {
            UserSession.getInstance().loginAuto(activity, requestCode, callback);
        }
    }
}
