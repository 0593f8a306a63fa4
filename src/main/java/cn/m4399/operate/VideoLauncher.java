/*
 * Plays a recorded video in a dialog or trims one into a new mp4. launch turns a stored video's
 * key into its mp4 path, or else uses the argument as the path. The public cut converts
 * milliseconds to microseconds, runs the private cut on a new thread and posts its boolean back to
 * the main thread as a Result. The private cut registers every track with the muxer before
 * starting it, seeks, then copies samples up to the end time with timestamps rebased to the first
 * copied sample.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.recorder.video.db.VideoModel;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.video.record.container.RecordContainerManager;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Plays a recorded video and cuts a part out of one. The cut copies the samples from the key frame
 * before the start up to the end into a new mp4, with Android's extractor and muxer.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class VideoLauncher {

    /**
     * @param video the key of a stored video, or a file path
     * @param title the dialog's title; null gives the file name
     */
    public static void launch(Activity activity, String video, String title) {
        // A null model means the string is not a known key, so it is used as the path unchanged.
        VideoModel model = RecordContainerManager.getInstance().recordRepository.findByKey(video);
        String path = model != null ? model.getMp4() : video;

        VideoView videoView = new VideoView(activity);
        videoView.setVideoPath(path);
        videoView.setMediaController(new MediaController(activity));
        Dialog dialog = new Dialog(activity);
        dialog.setTitle(title != null ? title : new File(path).getName());
        dialog.setContentView(videoView);
        dialog.show();
        // Playback starts once the dialog is showing; the MediaController gives the user pause and
        // seek.
        videoView.start();
    }

    /**
     * Runs off the main thread; the callback runs on it with SUCCESS or FAILURE.
     */
    public static void cut(final String src, final long startMs, final long lengthMs, final String out,
                           final Callback<Void> callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Milliseconds become microseconds for the extractor; for example startMs 2000 and
                // lengthMs 3000 give 2,000,000 to 5,000,000 us.
                final boolean cut = cut(src, startMs * 1000, (startMs + lengthMs) * 1000, out);
                // The handler was made on the main looper, so the callback runs there whatever
                // thread called cut.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(cut ? Result.SUCCESS : Result.FAILURE);
                    }
                });
            }
        }).start();
    }

    private static boolean cut(String src, long startUs, long endUs, String out) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(src);
            muxer = new MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // tracks maps each extractor track index to the muxer track index that track received.
            int[] tracks = new int[extractor.getTrackCount()];
            // The sample buffer is at least 1 MiB and grows to the largest max input size that any
            // track declares.
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < tracks.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                // Every track is selected, so readSampleData returns samples from all of them.
                extractor.selectTrack(i);
                tracks[i] = muxer.addTrack(format);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
            }
            // Seeking to the previous sync sample makes the copy begin on a key frame so the
            // output can decode, which means it may start a little before startUs.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // MediaMuxer takes addTrack only before start, which is why every track was added in
            // the loop above.
            muxer.start();

            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long firstUs = -1;
            // The loop ends at end of stream, when readSampleData returns a negative size, or at
            // the first sample later than endUs; info.size takes the read size in the same step.
            while ((info.size = extractor.readSampleData(buffer, 0)) >= 0 && extractor.getSampleTime() <= endUs) {
                if (firstUs < 0) {
                    firstUs = extractor.getSampleTime();
                }
                info.offset = 0;
                // Rebases timestamps so the first copied sample sits at 0; a first sample at
                // 1,900,000 us and a later one at 2,400,000 us are written at 0 and 500,000.
                info.presentationTimeUs = extractor.getSampleTime() - firstUs;
                info.flags = extractor.getSampleFlags();
                muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], buffer, info);
                extractor.advance();
            }
            // Reaching stop finalizes the mp4; any exception before or inside it returns false
            // instead.
            muxer.stop();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }
}
