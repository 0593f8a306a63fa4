/*
 * Builds a media-store row for the file, named after it and typed as MP4, then copies the file's
 * bytes into that row in 8 KB chunks and reports to the callback on the calling thread. The
 * callback gets SUCCESS after both streams close, or FAILURE when any step throws.
 */
package cn.m4399.operate.media.video.model;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a video into the shared media store (the Movies collection), so the gallery shows it.
 */
public class VideoExporter {

    public static void export(Activity activity, String videoPath, Callback<Void> callback) {
        File video = new File(videoPath);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, video.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // From Android 10 the row takes a path relative to shared storage and the system places
        // the file; before that, the row names the absolute target file under the public Movies
        // directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
        } else {
            File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            values.put(MediaStore.Video.Media.DATA, new File(movies, video.getName()).getPath());
        }
        ContentResolver resolver = activity.getContentResolver();
        try {
            // The insert creates the row first, and the returned uri is the target that the output
            // stream writes into.
            Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = resolver.openOutputStream(uri);
            InputStream in = new FileInputStream(video);
            byte[] buffer = new byte[8192];
            int n;
            // Copies until read returns -1 at end of file, writing only the n bytes that each read
            // filled.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
            callback.onResult(Result.SUCCESS);
        } catch (Exception e) {
            // Any failure, from the insert through the copy, is only logged and ends as FAILURE.
            e.printStackTrace();
            callback.onResult(Result.FAILURE);
        }
    }
}
