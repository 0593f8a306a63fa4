/*
 * An HTML fragment that closes itself when a broadcast matching UserCenterHelper.closeFilter
 * arrives. It also keeps the host activity's window style, orientation and full-screen mode in
 * step with the fragment. The receiver is registered when the fragment is shown and unregistered
 * in onDestroy, which also turns full screen off. Subclasses choose full screen by overriding
 * isFullScreen.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.support.ui.HtmlFragment;
import cn.m4399.operate.extension.index.UserCenterHelper;

public class ReceiverFragment extends HtmlFragment {

    private BroadcastReceiver closeReceiver;

    private void registerCloseReceiver(Activity activity) {
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Errors from closeFragment are printed rather than thrown, so a failed close
                    // does not propagate out of onReceive.
                    ReceiverFragment.this.closeFragment();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        // The receiver is registered on the activity, so it has to be unregistered through an
        // activity as well.
        activity.registerReceiver(closeReceiver, UserCenterHelper.closeFilter());
    }

    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        ActivityUtils.refreshOrientation(getActivity());
    }

    @Override
    protected void onFragmentShow() {
        super.onFragmentShow();
        ActivityUtils.setFullScreen(isFullScreen());
        ActivityUtils.refreshOrientation(getActivity());
        // 处理关闭的 receiver
        if (getActivity() != null) {
            // Skipped when the fragment is detached, because registering needs the activity.
            registerCloseReceiver(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        // 卸载关闭回调的 receiver
        if (getActivity() != null && closeReceiver != null) {
            getActivity().unregisterReceiver(closeReceiver);
            // Clearing the field prevents a second unregister, which would throw for a receiver
            // that is no longer registered.
            closeReceiver = null;
        }

        // 恢复为非全面屏
        ActivityUtils.setFullScreen(false);

        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActivityUtils.applyWindowStyle(getActivity());
    }

    /**
     * 设置是否全屏
     */
    protected boolean isFullScreen() {
        // Defaults to not full screen; subclasses return true to switch it on while shown.
        return false;
    }

}
