/*
 * Continues a plain login once agreement data is fetched: with data it shows AgreementDialog,
 * whose outcome goes to AgreeLoginResultCallback, and that callback reads these fields to resume
 * the login.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;

class AgreeLoginCallback implements Callback<AgreementInfo> {
    final Activity activity;
    final int requestCode;
    final Callback callback;

    AgreeLoginCallback(Activity activity, int requestCode, Callback callback) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    @Override
    public void onResult(Result<AgreementInfo> result) {
        if (result.isSuccess()) {
            new AgreementDialog(activity, result.data(), new AgreeLoginResultCallback(this)).show();
        } else {
            // A failed agreement fetch never blocks login; it proceeds without a dialog.
            UserSession.getInstance().login(activity,requestCode, callback);
        }
    }
}
