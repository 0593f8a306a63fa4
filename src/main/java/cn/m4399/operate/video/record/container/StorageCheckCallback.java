/*
 * Handles each periodic storage result. A shortage sets the service's insufficientStorage flag and
 * stops the service, so onDestroy registers the file and shows the shortage dialog; success does
 * nothing.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;

class StorageCheckCallback implements Callback<Void> {
    final StorageCheckTask task;

    StorageCheckCallback(StorageCheckTask task) {
        this.task = task;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (!result.isSuccess()) {
            this.task.callback.service.insufficientStorage = true;
            this.task.callback.service.stopSelf();
        }
    }
}
