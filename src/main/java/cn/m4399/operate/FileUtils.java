/*
 * Small path helpers that report the end state on disk rather than whether the call itself acted.
 */
package cn.m4399.operate;

import java.io.File;

/**
 * Files by path.
 */
public class FileUtils {

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /** Deletes the file; true when it is gone afterwards. */
    public static boolean delete(String path) {
        File file = new File(path);
        // delete() is false for a file that was already missing, so a missing file still counts as
        // deleted.
        return file.delete() || !file.exists();
    }

    public static boolean mkdirs(File dir) {
        // mkdirs() is false when the directory already exists; isDirectory() turns that case into
        // success.
        return dir.mkdirs() || dir.isDirectory();
    }
}
