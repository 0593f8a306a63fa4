/*
 * Acts on the agreement dialog's answer before a login with a check callback, using the stored
 * fields of its AgreeCheckLoginCallback.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.SdkVersion;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;

/**
 * Success resumes loginWithAgreement with both stored callbacks, and code 5 quits. Any other
 * outcome reaches the login callback only, as failure code 24 with the dialog's message.
 */
class AgreeCheckLoginResultCallback implements Callback<Void> {
    /**
     * The source of the activity, the request code and both callbacks.
     */
    final AgreeCheckLoginCallback owner;

    AgreeCheckLoginResultCallback(AgreeCheckLoginCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            // 协议确认通过后，继续登陆
            UserSession.getInstance().loginWithAgreement(owner.activity, owner.requestCode, owner.callback, owner.checkCallback);
        } else if (result.code() == 5) {
            // 用户选择退出游戏
            SdkVersion.quit(AccountProvider.getInstance().getActivity());
        } else {
            // checkCallback hears nothing here, since no login and so no bind-phone step follows.
            owner.callback.onResult(new Result<UserModel>(24, false, result.message()));
        }
    }
}
