/*
 * Handles the agreement fetch that comes before a login with a check callback: a fetched agreement
 * opens a dialog answered by AgreeCheckLoginResultCallback, which reads these fields.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;

/**
 * Same flow as AgreeLoginCallback, but both callbacks are kept. A failed fetch goes straight to
 * loginWithAgreement with the same callback and checkCallback.
 */
class AgreeCheckLoginCallback implements Callback<AgreementInfo> {
    final Activity activity;
    final int requestCode;
    final Callback callback;
    /**
     * Handed on to loginWithAgreement, where it hears the bind-phone step that follows a web
     * login.
     */
    final Callback checkCallback;

    AgreeCheckLoginCallback(Activity activity, int requestCode, Callback callback, Callback checkCallback) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.callback = callback;
        this.checkCallback = checkCallback;
    }

    @Override
    public void onResult(Result<AgreementInfo> result) {
        if (result.isSuccess()) {
            new AgreementDialog(activity, result.data(), new AgreeCheckLoginResultCallback(this)).show();
        } else {
            // Passing both callbacks on keeps the bind-phone callback when no dialog is shown.
            UserSession.getInstance().loginWithAgreement(activity, requestCode, callback, checkCallback);
        }
    }
}
