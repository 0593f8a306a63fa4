/*
 * An immutable value for one video row. The constructor, fromCursor and toBindArgs all use one
 * field order: key, type, uid, mp4, duration, thumbnail, createdAt, updatedAt, published, origin.
 * fromCursor finds columns by name, so the cursor's column order does not matter, while toBindArgs
 * gives the values by position for binding.
 */
package cn.m4399.operate.recorder.video.db;

import android.database.Cursor;

/**
 * One row of the video table: a recorded video file with its thumbnail and times. type 0 is a
 * video of the list, 1 a draft; origin tells how the file came about (0 recorded, 1 saved, 2 cut).
 */
public class VideoModel {
    private final String key;
    private final int type;
    private final String uid;
    private final String mp4;
    private final long duration;
    private final String thumbnail;
    private final long createdAt;
    private final long updatedAt;
    private final int published;
    private final String origin;

    public VideoModel(String key, int type, String uid, String mp4, long duration, String thumbnail,
                      long createdAt, long updatedAt, int published, String origin) {
        this.key = key;
        this.type = type;
        this.uid = uid;
        this.mp4 = mp4;
        this.duration = duration;
        this.thumbnail = thumbnail;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.published = published;
        this.origin = origin;
    }

    static VideoModel fromCursor(Cursor c) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so a
        // cursor must include all ten columns.
        return new VideoModel(c.getString(c.getColumnIndexOrThrow("key")), c.getInt(c.getColumnIndexOrThrow("type")),
                c.getString(c.getColumnIndexOrThrow("uid")), c.getString(c.getColumnIndexOrThrow("mp4")),
                c.getLong(c.getColumnIndexOrThrow("duration")), c.getString(c.getColumnIndexOrThrow("thumbnail")),
                c.getLong(c.getColumnIndexOrThrow("createdAt")), c.getLong(c.getColumnIndexOrThrow("updatedAt")),
                c.getInt(c.getColumnIndexOrThrow("published")), c.getString(c.getColumnIndexOrThrow("origin")));
    }

    /**
     * The values in the column order of the table.
     */
    Object[] toBindArgs() {
        // Must stay in step with the table's column order; reordering this array would put values
        // into the wrong columns.
        return new Object[]{key, type, uid, mp4, duration, thumbnail, createdAt, updatedAt, published, origin};
    }

    public String getKey() {
        return key;
    }

    public int getType() {
        return type;
    }

    public String getMp4() {
        return mp4;
    }

    public long getDuration() {
        return duration;
    }

    public String getThumbnailPath() {
        return thumbnail;
    }

    /**
     * The edit time is the updatedAt column.
     */
    public long getEditTime() {
        return updatedAt;
    }

    @Override
    public String toString() {
        // Leaves out uid, thumbnail, the times and published.
        return "VideoModel{key=" + key + ", type=" + type + ", mp4=" + mp4 + ", duration=" + duration + ", origin=" + origin + "}";
    }
}
