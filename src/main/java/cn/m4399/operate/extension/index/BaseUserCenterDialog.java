/*
 * Provides the shared behaviour of a full-width web-view dialog that subclasses turn into concrete
 * user-center pages. Construction builds the dialog config, binds the owner activity and registers
 * an application-level broadcast receiver that dismisses the dialog when UserCenterHelper's close
 * filter matches. initView adds the account JS bridge and routes taps on the root layout through
 * onRootClick. show refits the window and, on API 17 and above, refits it again on every display
 * change. dismiss removes both the receiver and the display listener, so each instance should end
 * in dismiss.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ui.BaseDialog.DialogConfig;
import cn.m4399.operate.support.ui.WebViewDialog;

public abstract class BaseUserCenterDialog extends WebViewDialog {
    /**
     * Read in initView to choose the root layout mode; assigned only after the super constructor
     * and the receiver registration have run.
     */
    private final boolean fullScreen;
    private BroadcastReceiver closeReceiver;
    private DialogHelper.DisplayChangeListener displayListener;

    public BaseUserCenterDialog(@NonNull Activity activity, boolean isFullScreen, String url, int orientation) {
        // buildConfig is static because it must run inside the super constructor call, before this
        // instance exists.
        super(activity, url, orientation, buildConfig());
        setOwnerActivity(activity);
        registerCloseReceiver(activity);
        fullScreen = isFullScreen;
    }

    private static DialogConfig buildConfig() {
        DialogConfig config = new DialogConfig();
        config.layout(ResourceUtils.layout("m4399_ope_uc_general_html"));
        config.cancelable(true);
        config.animation(ResourceUtils.style("m4399.Operate.Anim.New.UserCenterDialog"));
        config.width(WindowManager.LayoutParams.MATCH_PARENT);
        config.theme(ResourceUtils.style("m4399.Operate.UserCenterDialog.Theme"));
        return config;
    }

    private void registerCloseReceiver(Activity activity) {
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Errors from dismiss are printed rather than rethrown, so a failing dismiss
                    // stays inside this callback.
                    dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        // Registered on the Application rather than the activity, so dismiss has to unregister
        // through the same Application context.
        activity.getApplication().registerReceiver(closeReceiver, UserCenterHelper.closeFilter());
    }

    protected void onRootClick() {
        // Closing goes through UserCenterHelper with the owner activity instead of calling dismiss
        // directly; subclasses can override this hook.
        UserCenterHelper.close(getOwnerActivity());
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The receiver is nulled after unregistering, so a second dismiss skips
        // unregisterReceiver, which Android rejects for a receiver that is no longer registered.
        if (getOwnerActivity() != null && closeReceiver != null) {
            getOwnerActivity().getApplication().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        DialogHelper.unregisterDisplayListener(getOwnerActivity(), displayListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogHelper.initWindow(getWindow());
    }

    @Override
    protected void initView() {
        super.initView();
        webView.addJsInterface(new BaseCornerFragment.AccountActionJsInterface(), "accountAction");

        RelativeLayout root = findViewById(ResourceUtils.id("m4399_ope_id_rl_parent"));
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRootClick();
            }
        });
        UserCenterHelper.setupLayout(getOwnerActivity(), root, fullScreen);
    }

    @Override
    public void show() {
        super.show();
        DialogHelper.fitWindow(getWindow());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            displayListener = new DialogHelper.DisplayChangeListener() {
                @Override
                public void onDisplayChanged(int displayId) {
                    super.onDisplayChanged(displayId);
                    DialogHelper.fitWindow(getWindow());
                }
            };
            DialogHelper.registerDisplayListener(getOwnerActivity(), displayListener);
        }
    }
}
