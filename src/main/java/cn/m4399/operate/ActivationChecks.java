/*
 * Chains the optional steps by wrapping the caller's callback, so the success of one step starts
 * the next. The first failure reaches the caller unchanged.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;

/**
 * The activation checks that the config turns on, run by the provider's start one after the
 * other: the CD key, then the exclusive activation. The callback hears success once every check
 * that ran has passed; a check that fails ends the run with its own result.
 */
public class ActivationChecks {
    public static void run(final Activity activity, ProviderConfig.Features features, final Callback<Void> callback) {
        // Without exclusive activation the caller's callback is used as it is. With it, a wrapper
        // starts ActivationFlow only on success and passes a failure straight through.
        final Callback<Void> exclusive = !features.exclusiveActivation ? callback : new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) {
                    new ActivationFlow(activity, callback).start();
                } else {
                    callback.onResult(result);
                }
            }
        };
        if (features.cdkeyActivation) {
            new CdkeyActivation(activity, exclusive).start();
        } else {
            // With no CD key step, the chain starts by feeding success to the next link. When both
            // steps are off, the caller hears Result.SUCCESS at once.
            exclusive.onResult(Result.SUCCESS);
        }
    }
}
