/*
 * Wraps HtmlFragment.Builder so callers set the page's back text and bar visibility in their own
 * terms, then starts HtmlFragment inside OperateActivity.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.ui.HtmlFragment;

/**
 * Opens a web page (HtmlFragment in OperateActivity); with showBack its navigation bar shows,
 * holding the back button and the back text.
 */
public class WebLauncher extends HtmlFragment.Builder {

    public WebLauncher() {
        fragment(HtmlFragment.class);
    }

    public void backText(String text) {
        // The back text is passed on as the builder's title.
        title(text);
    }

    public void showBack(boolean show) {
        // Only modes 0 and 1 are used here, chosen by the flag.
        mode(show ? 0 : 1);
    }

    public void open(Activity activity) {
        start(activity, OperateActivity.class);
    }
}
