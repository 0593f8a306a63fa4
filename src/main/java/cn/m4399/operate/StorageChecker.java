/*
 * Checks whether a directory's volume has at least 100 MiB free (104857600 bytes). check also
 * shows a toast when space is short, then passes SUCCESS or FAILURE to the callback.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.StatFs;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.Toast2;

/**
 * Tells whether a directory's volume has room for a recording.
 */
public class StorageChecker {
    /**
     * Free bytes a recording needs at the least.
     */
    private static final long MIN_FREE_BYTES = 100L * 1024 * 1024;

    public boolean hasEnoughSpace(String dir) {
        try {
            // getAvailableBytes counts only bytes this app may use, not the volume's total free
            // space.
            return new StatFs(dir).getAvailableBytes() >= MIN_FREE_BYTES;
        } catch (IllegalArgumentException e) {
            // StatFs rejects a path that does not exist or cannot be read, so such a path counts
            // as no space.
            return false;
        }
    }

    public void check(Activity activity, String dir, Callback<Void> callback) {
        boolean enough = hasEnoughSpace(dir);
        if (!enough) {
            // The toast is shown before the callback, so the user sees the tip even if the
            // callback leaves the screen.
            Toast2.show(ResourceUtils.string("m4399_record_insufficient_storage_space_tip"));
        }
        callback.onResult(enough ? Result.SUCCESS : Result.FAILURE);
    }
}
