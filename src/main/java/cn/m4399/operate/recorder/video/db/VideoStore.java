/*
 * Passes each call straight to a single VideoTable built from the file and table names. VideoStore
 * adds no checks, caching or state of its own, so every insert, delete and lookup behaves exactly
 * as that table's method does.
 */
package cn.m4399.operate.recorder.video.db;

/**
 * The public face of the package's VideoTable for the repository in another package.
 */
public class VideoStore {
    private final VideoTable table;

    public VideoStore(String fileName, String tableName) {
        table = new VideoTable(fileName, tableName);
    }

    public void insert(VideoModel video) {
        table.insert(video);
    }

    public void deleteByKey(String key) {
        table.deleteByKey(key);
    }

    public VideoModel[] findByType(int type) {
        return table.findByType(type);
    }

    public VideoModel findByMp4(String mp4) {
        return table.findByMp4(mp4);
    }

    public VideoModel[] queryAll() {
        return table.queryAll();
    }
}
