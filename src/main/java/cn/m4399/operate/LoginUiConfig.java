/*
 * Supplies the one-key login page's settings. Every getter returns a fixed default: the two
 * layouts are looked up by resource name, and logo, style and animations are 0. The protocols
 * list, extra views and extra params are live mutable objects returned by reference, so callers
 * fill the config by adding to them.
 */
package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.support.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How a one-key login page looks and acts: its layout and logo, the privacy dialog's layout,
 * the agreements, the extra views, the page's animations and the extra request fields.
 * A new config holds the library's defaults.
 */
public class LoginUiConfig {
    /**
     * The returned collections are the instances themselves; items added through the getters
     * persist in this config.
     */
    private final PrivacyProtocols protocols = new PrivacyProtocols();
    private final List<View> extendViews = new ArrayList<>();
    private final Map<String, String> extraParams = new HashMap<>();

    /** The login page's layout. */
    public int getLayoutId() {
        // Looked up by name at each call, so the layout must exist under this name in the app's
        // resources.
        return ResourceUtils.layout("m4399_login_onekey_activity");
    }

    /** The privacy dialog's layout. */
    public int getLayoutRes() {
        return ResourceUtils.layout("m4399_login_privacy_dialog");
    }

    /** The logo's drawable, 0 for the layout's or the carrier's. */
    public int getLogo() {
        return 0;
    }

    /** The theme style applied to the carrier's auth page, 0 for none. */
    public int getStyle() {
        return 0;
    }

    public PrivacyProtocols getProtocols() {
        return protocols;
    }

    public List<View> getExtendViews() {
        return extendViews;
    }

    /**
     * A new config starts with the privacy box unchecked.
     */
    public boolean isPrivacyChecked() {
        return false;
    }

    /** Close the page when a login fails. */
    public boolean isFinishOnError() {
        return false;
    }

    public boolean isCloseOnFailure() {
        // Alias of isFinishOnError; both give the same answer.
        return isFinishOnError();
    }

    /**
     * The four animation getters give 0 by default, which the caller is left to treat as no custom
     * animation.
     */
    public int getOpenEnterAnim() {
        return 0;
    }

    public int getOpenExitAnim() {
        return 0;
    }

    public int getCloseEnterAnim() {
        return 0;
    }

    public int getCloseExitAnim() {
        return 0;
    }

    public Map<String, String> getExtraParams() {
        return extraParams;
    }
}
