/*
 * Inflates the login layout on each call to see whether the other-way entry shows and to add extra
 * views, then wraps the page for the SDK.
 */
package cn.m4399.operate;

import android.view.LayoutInflater;
import android.view.View;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.m4399.operate.support.ResourceUtils;

/**
 * Builds the telecom SDK's auth page configs from a login UI config. keepPage tells that the page
 * offers another login way, so a failure leaves it open.
 */
class CtAuthViewBuilder {
    private final LayoutInflater inflater;
    /**
     * Set as a side effect of buildViewConfig, so it has meaning only after that call.
     */
    boolean keepPage;

    CtAuthViewBuilder(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    AuthViewConfig buildViewConfig(LoginUiConfig config) {
        // Inflated without a parent, so the root's layout params are not applied.
        View page = inflater.inflate(config.getLayoutId(), null);
        View otherWay = page.findViewById(ResourceUtils.id("ct_account_other_login_way"));
        // A missing view counts as not offered. A layout without ct_account_other_login_way gives
        // false.
        keepPage = otherWay != null && otherWay.getVisibility() == View.VISIBLE;
        ViewHelper.addViews(page.findViewById(ResourceUtils.id("ct_account_extend_view_container")),
                config.getExtendViews());
        return new AuthViewConfig(page);
    }

    AuthPageConfig buildPageConfig(LoginUiConfig config) {
        // Passes only the layout id. This config does not share the view inflated above.
        return new AuthPageConfig(config.getLayoutId());
    }
}
