/*
 * Sets up screen capture. attach sizes the capture from the display metrics, then configures and
 * prepares a MediaRecorder that writes to outputPath. It then has the projection create a virtual
 * display that mirrors into the recorder's surface. setOutputPath must come before attach, because
 * the path is read while configuring. release frees the display before the recorder.
 */
package cn.m4399.operate.video.record.container;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.annotation.RequiresApi;

import java.io.IOException;

/**
 * Records the screen of a MediaProjection with the microphone into an mp4 file. attach leaves the
 * MediaRecorder prepared; the service starts it.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class ScreenRecorder {
    private final Context context;
    MediaRecorder mediaRecorder;
    VirtualDisplay virtualDisplay;
    String outputPath;

    ScreenRecorder(Context context) {
        this.context = context;
    }

    void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    void attach(MediaProjection projection) throws IOException {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Encoders want even sizes.
        int width = metrics.widthPixels & ~1;
        // Clearing the low bit rounds each size down to even: 1081 becomes 1080, and 2400 stays
        // 2400.
        int height = metrics.heightPixels & ~1;

        // MediaRecorder setters follow its state order: sources before the output format, and the
        // format before the file, encoders, size, frame rate and bit rate. Changing that order
        // makes MediaRecorder throw IllegalStateException.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(outputPath);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setVideoFrameRate(30);
        // 5 * 1024 * 1024 = 5,242,880 bits per second.
        mediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1024);
        // prepare must come before getSurface, which gives a surface for a SURFACE source only
        // after prepare. If prepare throws IOException, it reaches attach's caller before any
        // display is created.
        mediaRecorder.prepare();

        // From Android 14 a projection must have a callback before it gives a display.
        projection.registerCallback(new MediaProjection.Callback() {
        }, null);
        // The display uses the recorder's even width and height together with the screen density,
        // so frames match the configured video size.
        virtualDisplay = projection.createVirtualDisplay("ScreenRecorder", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
    }

    void release() {
        // Each field is checked for null, so release can run after an attach that failed partway;
        // the display is released before the recorder it draws into.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
    }
}
