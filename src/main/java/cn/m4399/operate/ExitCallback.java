/*
 * Ends the game after the exit-time session report answers, whatever the result, using the
 * activity the account provider currently holds.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.SdkVersion;

/**
 * The answer to the session report sent when the game exits: once it has answered, the game
 * ends.
 */
public class ExitCallback implements Callback<Void> {
    @Override
    public void onResult(Result<Void> result) {
        SdkVersion.exitGame(AccountProvider.getInstance().getActivity());
    }
}
