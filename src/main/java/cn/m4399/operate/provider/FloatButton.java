/*
 * Holds at most one Button. show builds it once, makes a tap open the user center at the config's
 * URL, and adds it to the Activity's content at the start edge, centred vertically. hide and
 * restore only change its visibility, and they do nothing while the button is null.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import cn.m4399.operate.extension.index.DialogHelper;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResourceUtils;

/**
 * The library's floating button on the game's Activity, shown once the user has logged in: a tap
 * opens the user center, unless one shows. The screen recorder hides it while its window shows
 * and restores it after; before the button shows, both calls change nothing.
 */
public class FloatButton {
    private Button button;

    /** Adds the button to the Activity's content, once. */
    void show(final Activity activity) {
        // A second call returns here even with a different Activity, so the button stays on the
        // first one.
        if (button != null) {
            return;
        }
        button = new Button(activity);
        button.setText(ResourceUtils.stringId("m4399_ope_float_button"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The config is read at tap time, so it must have been loaded by start; this also
                // stops a second user center from opening over the first.
                if (!DialogHelper.isUserCenterShowing()) {
                    new UserCenterDialog(activity, AccountProvider.getInstance().config().userCenter.url, "",
                            DialogHelper.isOpened(), AppContext.getOptions().isLandscape()).show();
                }
            }
        });
        // Added as an overlay on the existing content, so no layout in the game's own views
        // changes.
        activity.addContentView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
    }

    public void hide() {
        if (button != null) {
            button.setVisibility(View.GONE);
        }
    }

    public void restore() {
        if (button != null) {
            button.setVisibility(View.VISIBLE);
        }
    }
}
