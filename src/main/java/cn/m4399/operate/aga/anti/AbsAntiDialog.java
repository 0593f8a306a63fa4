/*
 * Gives the anti-addiction dialogs one broadcast receiver that dismisses the dialog on
 * ACTION_AUTH_UPDATED. The receiver is registered in onStart and unregistered in onStop, so it
 * listens only between those two calls. initView hands view binding to onInitView, which does
 * nothing unless a subclass overrides it.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.support.ui.CommonDialog;

/**
 * Base of the anti-addiction dialogs: while shown, a dialog closes when the user's real-name
 * state is updated (ACTION_AUTH_UPDATED). Subclasses bind their views in onInitView.
 */
public abstract class AbsAntiDialog extends CommonDialog {
    public static final String ACTION_AUTH_UPDATED = "cn.m4399.operate.aga.ACTION_AUTH_UPDATED";

    /**
     * Kept in a field so that onStop unregisters the same instance that onStart registered.
     */
    private final BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismiss();
        }
    };

    protected AbsAntiDialog(Activity activity, BaseDialog.DialogConfig config) {
        super(activity, config);
    }

    @Override
    protected void initView() {
        onInitView();
    }

    protected void onInitView() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(ACTION_AUTH_UPDATED);
        // From Android 13 (TIRAMISU) the register call takes an export flag, and not-exported
        // keeps other apps' broadcasts out. Older platforms have only the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(authReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(authReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        getContext().unregisterReceiver(authReceiver);
        super.onStop();
    }
}
