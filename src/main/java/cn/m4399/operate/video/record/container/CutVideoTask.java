/*
 * Runnable that RecordContainerManager posts on its main-thread handler to cut a recording. It
 * passes the source path, start offset and length (milliseconds, as the manager schedules them)
 * and the output path to VideoLauncher.cut, with a CutVideoCallback that reads these same fields
 * back.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.VideoLauncher;

class CutVideoTask implements Runnable {
    final RecordContainerManager manager;
    final String path;
    final long start;
    final long length;
    final String outputPath;

    CutVideoTask(RecordContainerManager manager, String path, long start, long length, String output) {
        this.manager = manager;
        this.path = path;
        this.start = start;
        this.length = length;
        this.outputPath = output;
    }

    @Override
    public void run() {
        VideoLauncher.cut(path, start, length, outputPath, new CutVideoCallback(this));
    }
}
