/*
 * Opens ForeignFragment in OperateActivity through the customer-service launch builder, pointed at
 * the user-center URL in AccountProvider's config. The URL is read at each launch, so the page
 * follows the config that is current at that moment.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;

import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.CustomerServiceLauncher;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ui.ActivityLauncher;

/**
 * Runs the "wssfxx" action (complete the identity information): the real-name page, on the
 * user-center address of the config.
 */
class ActionLauncher {

    static void launch(Activity activity) {
        ActivityLauncher.LaunchBuilder builder = CustomerServiceLauncher.newBuilder();
        builder.fragment(ForeignFragment.class);
        builder.mode(1);
        builder.url(AccountProvider.getInstance().getConfig().userCenter.url);
        builder.start(activity, OperateActivity.class);
    }
}
