/*
 * Opens the bind-phone page over the whole screen, without a title and with the close control
 * always shown.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;

/**
 * The bind-phone page over the whole screen, for a coupon that needs a bound phone
 * (CouponVerifyDialog); its result as in BindPhoneDialog.
 */
public class BindPhoneFullScreenDialog extends BindPhoneDialog {

    public BindPhoneFullScreenDialog(Activity activity, String url) {
        super(activity, true, null, url, true);
    }
}
