/*
 * Requests the runtime permissions that are not yet granted and reports one combined answer.
 * Granted permissions are filtered out first; if none are missing, the callback hears SUCCESS at
 * once, with no UI. Otherwise a view-less platform fragment is added to the activity. It asks in
 * onCreate and removes itself in its result handler before answering. Any denial, or an empty
 * result array, gives FAILURE.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions on any Activity (through a view-less fragment) and answers SUCCESS
 * when all are granted, FAILURE otherwise.
 */
public class PermissionRequester {

    public void request(Activity activity, String[] permissions, Callback<Void> callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onResult(Result.SUCCESS);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        // Only the missing permissions are asked for, so the dialog never repeats granted ones.
        fragment.permissions = missing.toArray(new String[0]);
        fragment.callback = callback;
        // commitAllowingStateLoss lets the fragment be added even after the activity saved its
        // state.
        activity.getFragmentManager().beginTransaction().add(fragment, "PermissionRequester").commitAllowingStateLoss();
    }

    public static class RequestFragment extends Fragment {
        String[] permissions;
        Callback<Void> callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The fields are set directly, not through arguments, so a recreated fragment has null
            // permissions and asks nothing.
            if (permissions != null) {
                requestPermissions(permissions, 1);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // An empty result array, which the platform gives when a request is interrupted,
            // starts as not granted.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            // The fragment removes itself before answering, so it is gone when the callback runs.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            callback.onResult(granted ? Result.SUCCESS : Result.FAILURE);
        }
    }
}
