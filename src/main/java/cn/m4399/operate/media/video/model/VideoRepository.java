/*
 * Keeps recorded videos as files in a per-app record directory and as rows in a VideoStore that is
 * opened on first use. save reads a file's duration and writes a JPEG of its first frame before
 * inserting the row. The record path is the one shared state: newVideoPath(true) or
 * getRecordPath(true) replaces it, and getRecordPath(false), getVideoPath and getVideoTitle reuse
 * it, creating one on first use. Several public methods only forward to another one.
 */
package cn.m4399.operate.media.video.model;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.recorder.video.db.VideoModel;
import cn.m4399.operate.recorder.video.db.VideoStore;
import cn.m4399.operate.support.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.UUID;

/**
 * The recorded videos: their files in the record directory and their rows in the video table.
 * Listed videos have type 0, drafts type 1. The record path is the file of the current recording.
 */
public class VideoRepository {
    private VideoStore store;
    private String recordPath;

    /**
     * Synchronized so that two threads asking at once share one store instead of opening two.
     */
    private synchronized VideoStore store() {
        if (store == null) {
            store = new VideoStore("m4399_record_videos.db", "videos");
        }
        return store;
    }

    /**
     * The app's own external files dir (its internal one when there is none): no permission needed.
     */
    public String getRecordDir() {
        Context context = AppContext.getContext();
        File base = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // Falls back to the internal files dir when external storage gives null.
        File dir = new File(base != null ? base : context.getFilesDir(), AccountProvider.ROOT_DIR);
        // Runs on every call, so the directory exists before any path built from it is used.
        FileUtils.mkdirs(dir);
        return dir.getPath();
    }

    public String newVideoPath() {
        return newVideoPath(false);
    }

    /**
     * @param record true keeps the new path as the record path
     */
    public String newVideoPath(boolean record) {
        // The name comes from the current millisecond, so two calls within one millisecond get the
        // same path.
        String path = new File(getRecordDir(), "video_" + System.currentTimeMillis() + ".mp4").getPath();
        if (record) {
            recordPath = path;
        }
        return path;
    }

    /**
     * @param renew true starts a new record path
     */
    public String getRecordPath(boolean renew) {
        // With renew false and no record path yet, this still makes and keeps a new path, so it
        // never returns null.
        return renew || recordPath == null ? newVideoPath(true) : recordPath;
    }

    public String getVideoPath(boolean renew) {
        return getRecordPath(renew);
    }

    public String getVideoTitle() {
        // Goes through getRecordPath(false), so asking for a title creates a record path when none
        // exists.
        return new File(getVideoPath(false)).getName();
    }

    /**
     * The list launches its videos with no title of its own.
     */
    public String getLaunchOptions() {
        return null;
    }

    /**
     * Writing to the shared media store (VideoExporter) needs the storage permission before Android 10.
     */
    public String[] getPermissions() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ? new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE} : new String[0];
    }

    /**
     * Adds the file as a listed video with its duration and a thumbnail from its first frame.
     *
     * @param origin 0 recorded, 1 saved, 2 cut
     */
    public void save(String path, int origin) {
        // These defaults go into the row when probing fails. The row names path + ".jpg" even if
        // no frame was written, so that thumbnail file may not exist.
        long duration = 0;
        String thumbnail = path + ".jpg";
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any failure here, such as an unreadable file or duration text that is not a number,
            // is only logged, and the row is inserted anyway with what was gathered.
            retriever.setDataSource(path);
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration metadata is text in milliseconds; a missing value gives 0.
            duration = time == null ? 0 : Long.parseLong(time);
            Bitmap frame = retriever.getFrameAtTime();
            if (frame != null) {
                FileOutputStream out = new FileOutputStream(thumbnail);
                frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.close();
            }
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        long now = System.currentTimeMillis();
        // A random UUID without its dashes, giving a 32-character hex key.
        String key = UUID.randomUUID().toString().replace("-", "");
        // Type 0 makes it a listed video, published starts at 0, created and updated times are
        // equal, and origin is stored as text.
        store().insert(new VideoModel(key, 0, AccountProvider.getInstance().getUser().uid, path, duration,
                thumbnail, now, now, 0, String.valueOf(origin)));
    }

    public void addRecord(String path, int origin) {
        save(path, origin);
    }

    public VideoModel findRecord(String path) {
        return store().findByMp4(path);
    }

    /**
     * The newest row, or null when there is none.
     */
    public VideoModel lastRecord() {
        // Takes the first element that queryAll returns, across all types.
        VideoModel[] all = store().queryAll();
        return all.length > 0 ? all[0] : null;
    }

    public VideoModel findByKey(String key) {
        // A linear scan over every row; this returns null when no key matches.
        for (VideoModel video : store().queryAll()) {
            if (video.getKey().equals(key)) {
                return video;
            }
        }
        return null;
    }

    public VideoModel[] getAll() {
        return store().findByType(0);
    }

    public VideoModel[] getVideos() {
        return getAll();
    }

    public VideoModel[] getDrafts() {
        return store().findByType(1);
    }

    public boolean isAvailable(VideoModel video) {
        // A row with a null mp4 counts as unavailable, and so does one whose file is gone.
        return video.getMp4() != null && new File(video.getMp4()).exists();
    }

    public boolean isValid(VideoModel video) {
        return isAvailable(video);
    }

    public void delete(VideoModel video, boolean deleteFiles) {
        // The row is always removed; files are deleted only on request, so with false the files
        // stay on disk without a row.
        store().deleteByKey(video.getKey());
        if (deleteFiles) {
            FileUtils.delete(video.getMp4());
            FileUtils.delete(video.getThumbnailPath());
        }
    }

    /**
     * Milliseconds as minutes and seconds, e.g. 65000 gives "01:05".
     */
    public String formatDuration(long duration) {
        // Integer division drops the milliseconds and minutes are not capped at 60: 65999 gives
        // "01:05" and 3725000 gives "62:05".
        long seconds = duration / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
