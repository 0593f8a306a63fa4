/*
 * Forwards each connectivity broadcast to one listener as the current network type name. register
 * always drops the previous receiver first, so only the latest listener is called. unregister
 * clears the static receiver, so a second call does nothing.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.m4399.operate.support.AndroidVersion;

/**
 * Tells the user center each network change (the system's connectivity broadcast) with the new
 * network's type name ("" without network). One listener at a time.
 */
public class NetworkHelper {
    private static BroadcastReceiver receiver;

    public static void register(Activity activity, final NetworkChangeListener listener) {
        unregister(activity);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The type is read when the broadcast arrives, not taken from the intent.
                listener.onChanged(AndroidVersion.networkType());
            }
        };
        // On the Application, where unregister finds it whichever Activity it is handed.
        activity.getApplication().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void unregister(Activity activity) {
        if (receiver != null) {
            activity.getApplication().unregisterReceiver(receiver);
            // Cleared so a repeated unregister skips the platform call, which throws for a
            // receiver that is not registered.
            receiver = null;
        }
    }

    public interface NetworkChangeListener {
        void onChanged(String networkState);
    }
}
