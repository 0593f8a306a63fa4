/*
 * Finishes a cut started by CutVideoTask: when the cut reports success, the source recording is
 * deleted and the cut output is saved to the manager's repository, while a failed cut leaves the
 * source file in place.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;

class CutVideoCallback implements Callback<Void> {
    final CutVideoTask task;

    CutVideoCallback(CutVideoTask task) {
        this.task = task;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            FileUtils.delete(task.path);
            task.manager.recordRepository.save(task.outputPath, 2);
        }
    }
}
