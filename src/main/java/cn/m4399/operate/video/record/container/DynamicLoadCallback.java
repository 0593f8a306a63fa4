package cn.m4399.operate.video.record.container;

import android.content.Intent;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.Toast2;

/**
 * Ends the FFmpeg load started on resume. Success resumes recording; failure stops the service,
 * sends the user back to the main dialog and drops the temporary recording.
 */
class DynamicLoadCallback implements Callback<Void> {

    final SuspendLifecycleCallbacks owner;

    DynamicLoadCallback(SuspendLifecycleCallbacks owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Result<Void> result) {
        // Cleared first so that a later resume can retry the load.
        owner.loading = false;
        if (result.isSuccess()) {
            owner.manager.resumeRecording(owner.activity);
        } else {
            owner.activity.stopService(new Intent(owner.activity, RecordService.class));
            // Go back to the main dialog and delete temp videos.
            RecordDialogs.showMainDialog(owner.activity);
            FileUtils.delete(owner.manager.recordRepository.getRecordPath(false));

            // Hint user
            Toast2.show(ResourceUtils.getStringId("m4399_record_container_sus_dynamic_load_failure"));

            // Forward to 'STATE_PREPARED'.
            owner.manager.state = RecordContainerManager.STATE_PREPARED;
        }
    }

}
