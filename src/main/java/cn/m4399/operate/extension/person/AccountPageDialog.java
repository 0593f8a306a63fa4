/*
 * Shows one account web page in a user-center dialog with its navigation bar. After the base class
 * builds the view, it sets the bar's title and shows or hides the bar's return control.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.extension.index.BaseUserCenterDialog;

/**
 * An account page of the user center (bind phone, cancel account, change password) in a
 * BaseUserCenterDialog, under a navigation bar with its title; the bar's close button shows
 * when asked.
 */
class AccountPageDialog extends BaseUserCenterDialog {
    private final String title;
    private final boolean showClose;

    AccountPageDialog(Activity activity, boolean fullScreen, String title, String url, boolean showClose) {
        // Navigation 0: the page shows its navigation bar.
        super(activity, fullScreen, url, 0);
        this.title = title;
        this.showClose = showClose;
    }

    @Override
    protected void initView() {
        super.initView();
        ((TextView) findViewById(R.id.m4399_navigation_title)).setText(title);
        // INVISIBLE rather than GONE keeps the control's space, so the title does not shift when
        // it is hidden.
        findViewById(R.id.m4399_nav_return).setVisibility(showClose ? View.VISIBLE : View.INVISIBLE);
    }
}
