/*
 * Downloads one URL on a new background thread and writes it to a file. Progress and the final
 * Result are posted to the main looper, so callbacks never run on the download thread. After the
 * copy, the file's MD5 is compared with the expected value. Result codes: the HTTP status for a
 * non-200 answer, 1 for an exception, 2 for an MD5 mismatch and 0 for success.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.network.ApiRequest;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Downloads a URL to a file off the main thread with the given request headers and checks the
 * file's md5; a mismatch fails with the message of m4399_download_error_md5.
 */
public class MultiDownloadTask {
    private final DownloadCallback<Void> callback;
    private final Map<String, String> headers;
    /**
     * Bound to the main looper; all callback calls go through it, in post order.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MultiDownloadTask(DownloadCallback<Void> callback, Map<String, String> headers) {
        this.callback = callback;
        this.headers = headers;
    }

    /**
     * @param args the URL, the file path and the expected md5
     */
    public void execute(final String... args) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // args must hold the URL, the file path and the md5, in that order.
                finish(download(args[0], args[1], args[2]));
            }
        }).start();
    }

    private Result<Void> download(String url, String path, String md5) {
        try {
            // The URL passes through ApiRequest.resolveUrl before opening, so callers may give a
            // form that method resolves.
            HttpURLConnection connection = (HttpURLConnection) new URL(ApiRequest.resolveUrl(url)).openConnection();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Any status but 200, a redirect or 206 included, ends the download with that status
            // as the Result code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new Result<>(connection.getResponseCode(), false, connection.getResponseMessage());
            }
            // getContentLength gives -1 when the length is unknown, and that -1 reaches onProgress
            // as the total.
            final long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(path);
            byte[] buffer = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                // A final copy per chunk lets each posted Runnable report the byte count at its
                // own chunk, not the running total.
                final long progress = done;
                // One post per chunk; with 8 KiB reads, a 1 MiB file posts about 128 progress
                // updates.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onProgress(progress, total);
                    }
                });
            }
            out.close();
            in.close();
            connection.disconnect();
        } catch (Exception e) {
            // Any failure while connecting or copying becomes code 1; a null exception message
            // becomes the text "null".
            return new Result<>(1, false, String.valueOf(e.getMessage()));
        }
        // The file is checked only after the streams close, so every written byte is on disk
        // before hashing.
        if (!FileVerifier.checkMd5(path, md5)) {
            return new Result<>(2, false, ResourceUtils.getString(ResourceUtils.stringId("m4399_download_error_md5")));
        }
        return new Result<>(0, true, "success");
    }

    private void finish(final Result<Void> result) {
        // Posted to the same handler as the progress updates, so onComplete runs after every
        // earlier onProgress.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(result);
            }
        });
    }
}
