/*
 * Stores video records in one SQLite table held in a file inside the app's private "databases"
 * directory. The constructor resolves or creates that file, builds the insert and select
 * statements from the table name, and creates the table when sqlite_master has no entry for it.
 * The result is kept in ready, and every query, insert, delete and update checks it and does
 * nothing when it is false. Each operation opens the database through openForRead or openForWrite,
 * which take a fair read or write lock around the open call. It then runs its statement, inside a
 * transaction for writes, and closes the database itself. Query results are ordered newest first
 * by createdAt.
 */
package cn.m4399.operate.recorder.video.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class VideoTable {
    private final Lock readLock;
    private final Lock writeLock;
    /**
     * True only when table setup finished; when false, every operation returns without touching
     * the database, so queries yield empty arrays instead of throwing.
     */
    private final boolean ready;
    private final String tableName;
    private final File databaseFile;

    private final String insertSql;

    private final String selectSql;
    private final String orderSql;

    /**
     * Throws SQLException when the file cannot be prepared. An SQLException during table creation
     * is only logged and leaves ready false, so construction still succeeds.
     */
    VideoTable(String fileName, String tableName) {
        ReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);
        readLock = readWriteLock.readLock();
        writeLock = readWriteLock.writeLock();

        databaseFile = prepareFile(fileName);
        if (null == databaseFile) {
            throw new SQLException("Create database failed!");
        }
        this.tableName = tableName;

        // Ten placeholders, one per column in buildCreateSql order, so toBindArgs must return
        // values in that same order. OR IGNORE makes an insert whose key already exists do nothing
        // instead of failing.
        insertSql = "INSERT OR IGNORE INTO " + tableName + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        selectSql = "SELECT * FROM " + tableName;
        // Appended after any condition in queryVideos, which is why conditions must not carry
        // their own ORDER BY.
        orderSql = "ORDER BY createdAt DESC";

        boolean tableReady;
        try {
            tableReady = createTableIfAbsent();
        } catch (SQLException e) {
            e.printStackTrace();
            tableReady = false;
            Logger.info("Init database error: " + e.getMessage());
        }
        ready = tableReady;
    }

    /**
     * key is the primary key, which is what lets insertSql ignore a second record with the same
     * key.
     */
    private String buildCreateSql() {
        return "CREATE TABLE " + tableName + " (" +
                "key VARCHAR(32) PRIMARY KEY, " +
                "type INTEGER, " +
                "uid VARCHAR(32), " +
                "mp4 VARCHAR(128), " +
                "duration INTEGER, " +
                "thumbnail VARCHAR(128), " +
                "createdAt INTEGER, " +
                "updatedAt INTEGER, " +
                "published INTEGER, " +
                "origin VARCHAR(32)" +
                ")";
    }

    /**
     * Returns null when opening throws; every caller tests for null and for isOpen before using
     * the result.
     */
    private SQLiteDatabase openForRead() {
        readLock.lock();
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.error("Open database error: %s", e.getMessage());
        } finally {
            readLock.unlock();
        }
        return db;
    }

    /**
     * Resolves fileName inside the private "databases" directory, creating the directory and an
     * empty file when absent. Returns null if either step fails or throws, which makes the
     * constructor throw.
     */
    private File prepareFile(String fileName) {
        boolean fileReady;

        File dir = AppContext.getContext().getDir("databases", Context.MODE_PRIVATE);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }
        File file = new File(dir.getAbsoluteFile() + File.separator + fileName);
        if (!file.exists()) {
            try {
                fileReady = file.createNewFile();
            } catch (IOException e) {
                fileReady = false;
                Logger.info(e.getMessage());
            }
        } else {
            fileReady = true;
        }
        return fileReady ? file : null;
    }

    private SQLiteDatabase openForWrite() {
        writeLock.lock();
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.error("Open database error: %s", e.getMessage());
        } finally {
            writeLock.unlock();
        }
        return db;
    }

    /**
     * Runs CREATE TABLE only when sqlite_master returns no row for the name, or when no cursor
     * comes back. Returns false without creating anything when the database is null, closed or
     * read-only.
     */
    private boolean createTableIfAbsent() throws SQLException {
        SQLiteDatabase database = openForWrite();

        boolean tableReady = false;
        if (null != database && database.isOpen() && !database.isReadOnly()) {
            Cursor cursor = database.rawQuery("SELECT DISTINCT tbl_name from sqlite_master WHERE tbl_name = '" + tableName + "'", null);
            String createSql = buildCreateSql();

            if (null != cursor) {
                if (cursor.getCount() <= 0) {
                    database.execSQL(createSql);
                }
                cursor.close();
            } else {
                database.execSQL(createSql);
            }
            database.close();
            tableReady = true;
        }
        return tableReady;
    }

    /**
     * condition is spliced between the select and orderSql, so it must be empty or a complete
     * WHERE clause. For example, "WHERE type=1" gives SELECT * FROM table WHERE type=1 ORDER BY
     * createdAt DESC. Returns an empty array when not ready, when the open fails or when there is
     * no cursor.
     */
    private VideoModel[] queryVideos(String condition) {
        VideoModel[] videos = {};
        SQLiteDatabase database = ready ? openForRead() : null;
        if (ready && null != database && database.isOpen()) {
            Cursor cursor = database.rawQuery(selectSql + " " + condition + " " + orderSql, null);
            Logger.debug("Query Model: %s", selectSql + " " + condition + " " + orderSql);
            if (null != cursor) {
                // Sized from the row count, so the loop fills every slot in cursor order.
                videos = new VideoModel[cursor.getCount()];
                int i = 0;
                while (cursor.moveToNext()) {
                    videos[i] = VideoModel.fromCursor(cursor);
                    i++;
                }
                cursor.close();
            }
            database.close();
        }
        return videos;
    }

    /**
     * If execSQL throws, the exception is printed and endTransaction runs without
     * setTransactionSuccessful, so the insert is rolled back.
     */
    void insert(VideoModel video) {
        SQLiteDatabase database = ready ? openForWrite() : null;
        if (ready && null != database && database.isOpen()) {
            database.beginTransaction();
            try {
                database.execSQL(insertSql, video.toBindArgs());
                Logger.verbose("Add a new VideoModel %s in TABLE %s", video, tableName);
                database.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
            database.close();
        }
    }

    /**
     * The key is bound as a parameter; a key with no matching row deletes nothing and raises no
     * error.
     */
    void deleteByKey(String key) {
        SQLiteDatabase database = ready ? openForWrite() : null;
        if (ready && null != database && database.isOpen()) {
            database.beginTransaction();

            try {
                Logger.info("Delete an VideoModel: " + key);
                database.delete(tableName, "key=?", new String[]{key});
                database.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
            database.close();
        }
    }

    VideoModel[] findByType(int type) {
        return queryVideos("WHERE type=" + type);
    }

    /**
     * Returns the match with the newest createdAt, or null when no row has this path.
     */
    VideoModel findByMp4(String mp4) {
        // Quotes are doubled so the path cannot break out of the SQL literal
        String escaped = mp4 == null ? null : mp4.replace("'", "''");
        VideoModel[] videos = queryVideos("WHERE mp4='" + escaped + "'");
        if (videos.length > 0) {
            return videos[0];
        }
        return null;
    }

    /**
     * Sets type to 0, the type MyVideoFragment lists, and createdAt to now for every row with this
     * path. The row therefore moves to the front of that list.
     */
    void resetByMp4(String mp4) {
        SQLiteDatabase database = ready ? openForWrite() : null;
        if (ready && null != database && database.isOpen()) {
            ContentValues cv = new ContentValues();
            cv.put("type", 0);
            cv.put("createdAt", System.currentTimeMillis());

            database.beginTransaction();

            try {
                database.update(tableName, cv, "mp4=?", new String[]{mp4});
                database.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
            database.close();
        }
    }

    /**
     * An empty condition selects every row, newest first.
     */
    VideoModel[] queryAll() {
        return queryVideos("");
    }
}
