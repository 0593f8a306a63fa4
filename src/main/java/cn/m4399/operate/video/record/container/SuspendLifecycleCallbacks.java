/*
 * Application-wide lifecycle callbacks that drive recording around the activity passed at
 * registration. When that activity resumes in STATE_CONFIRMED, they resume recording, or first
 * load FFmpeg once through DynamicLoadCallback, which clears loading. On any activity's pause,
 * STATE_CHECK_DURATION falls back to STATE_PREPARED, and STATE_RECORDING is handed to
 * onContainerPaused.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;

import androidx.annotation.NonNull;

import cn.m4399.operate.ffmpeg.FfmpegLoader;
import cn.m4399.operate.support.component.ActivityLifecycleAdapter;
import cn.m4399.operate.video.record.sus.SuspensionManager;

class SuspendLifecycleCallbacks extends ActivityLifecycleAdapter {
    final RecordContainerManager manager;
    final Activity activity;
    /**
     * Shared with DynamicLoadCallback, which clears it when the load ends.
     */
    boolean loading;

    SuspendLifecycleCallbacks(RecordContainerManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Other activities resuming are ignored, so only the registered activity restarts
        // recording.
        if (manager.state == RecordContainerManager.STATE_CONFIRMED
                && activity.equals(this.activity)) {
            if (manager.needsDynamicLoad) {
                // Can't be rescheduled during loading.
                if (!loading) {
                    // Set before the load so repeated resumes do not start a second load.
                    loading = true;
                    new FfmpegLoader(this.activity).load(new DynamicLoadCallback(this));
                }
            } else {
                manager.resumeRecording(this.activity);
            }
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // No activity check here, so a pause of any activity applies; once this resets the state,
        // the recording check below cannot also fire.
        if (manager.state == RecordContainerManager.STATE_CHECK_DURATION) {
            // Hide the suspension window.
            SuspensionManager.getInstance().hide();

            // Restore the prepared state.
            manager.state = RecordContainerManager.STATE_PREPARED;
        }

        if (manager.state == RecordContainerManager.STATE_RECORDING) {
            manager.onContainerPaused(activity);
        }
    }

}
