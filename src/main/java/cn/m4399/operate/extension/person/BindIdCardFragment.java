/*
 * Starts the ID-card page in OperateActivity through an HtmlFragment builder and passes the
 * requested orientation as an argument. launch stores the callback in a static field before the
 * activity starts. onFragmentShow applies the orientation, and onDestroy calls the callback once
 * and clears it.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.TranslucentFragment;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ui.HtmlFragment;

/**
 * The real-name (ID card) binding page in OperateActivity. The callback hears when the page
 * closes, as the login's bind-phone page reports its close.
 */
public class BindIdCardFragment extends TranslucentFragment {
    static final String KEY_ORIENTATION = "BindIdCardFragment.KEY_ORIENTATION";
    private static Callback<Void> closeCallback;

    /**
     * @param isLX        passed by the URL actions; the code gives it no use
     * @param orientation 0 landscape, 1 portrait, -1 the game's
     */
    public static void launch(Activity activity, boolean isLX, int orientation, String title, String url, Callback<Void> callback) {
        // Only one callback is kept, so a second launch before the first page closes replaces it.
        closeCallback = callback;
        Bundle args = new Bundle();
        args.putInt(KEY_ORIENTATION, orientation);
        HtmlFragment.Builder builder = HtmlFragment.newBuilder();
        builder.setFragment(BindIdCardFragment.class);
        builder.setArguments(args);
        builder.setNavigation(0);
        builder.setTitle(title);
        builder.setUrl(url);
        builder.start(activity, OperateActivity.class);
    }

    @Override
    protected void onFragmentShow() {
        super.onFragmentShow();
        // Missing arguments count as -1, and any value other than 0 or 1 leaves the orientation as
        // the base class set it.
        int orientation = getArguments().getInt(KEY_ORIENTATION, -1);
        if (orientation == 0) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == 1) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onDestroy() {
        if (closeCallback != null) {
            // Always OK: it reports the page's close, not the outcome of the binding.
            closeCallback.onResult(Result.OK);
            closeCallback = null;
        }
        super.onDestroy();
    }
}
