/*
 * A class with empty default methods, so callers override only the ones they need.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.Result;

/**
 * What a MultiDownloadTask tells on the main thread: progress (bytes done, bytes in all) and the end.
 */
public class DownloadCallback<T> {

    public void onComplete(Result<T> result) {
    }

    /**
     * Varargs, so the two numbers, for example 512 of 2048 bytes, arrive as one array.
     */
    public void onProgress(long... values) {
    }
}
