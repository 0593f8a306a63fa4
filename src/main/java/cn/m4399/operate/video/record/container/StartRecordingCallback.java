/*
 * Receives the storage check result started by RecordService action 2 and decides whether
 * recording begins. When space is short or capture was never set up, it hides the floating window,
 * resets the state to PREPARED and stops the service. Otherwise it starts the MediaRecorder, marks
 * the state RECORDING and schedules StorageCheckTask on the service's executor.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.Toast2;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import java.util.concurrent.TimeUnit;

class StartRecordingCallback implements Callback<Void> {
    final RecordService service;
    final StorageChecker storageChecker;

    StartRecordingCallback(RecordService recordService, StorageChecker storageChecker) {
        this.service = recordService;
        this.storageChecker = storageChecker;
    }

    @Override
    public void onResult(Result<Void> result) {
        // A null recorder means action 1 failed to set up capture. Either way the service stops.
        if (!result.isSuccess() || this.service.recorder == null) {
            SuspensionManager.getInstance().hide();
            this.service.getController().state = RecordContainerManager.STATE_PREPARED;
            this.service.stopSelf();
            return;
        }
        try {
            this.service.recorder.mediaRecorder.start();
            this.service.getController().state = RecordContainerManager.STATE_RECORDING;
            // The first check runs after 5 minutes, then every 10 minutes until the executor is
            // shut down.
            this.service.executor.scheduleAtFixedRate(new StorageCheckTask(this), 5L, 10L, TimeUnit.MINUTES);
        } catch (Exception e) {
            // A start failure hides the window, tells the user and resets the state; the service
            // is not stopped on this path.
            SuspensionManager.getInstance().hide();
            Toast2.show(ResourceUtils.string("m4399_record_msg_error_recording"));
            this.service.getController().state = RecordContainerManager.STATE_PREPARED;
            e.printStackTrace();
        }
    }
}
