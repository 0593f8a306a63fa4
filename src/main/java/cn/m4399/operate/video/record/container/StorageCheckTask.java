/*
 * A Runnable that, each time it runs, asks the callback's service to check free space with the
 * callback's storageChecker, passing a StorageCheckCallback built around this task.
 */
package cn.m4399.operate.video.record.container;

/**
 * The periodic free-space check of a running recording; too little space stops the service.
 */
class StorageCheckTask implements Runnable {
    final StartRecordingCallback callback;

    StorageCheckTask(StartRecordingCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.service.checkAvailability(callback.storageChecker, new StorageCheckCallback(this));
    }
}
