/*
 * Pairs a status lookup over the DownloadManager's rows with a start path. onDownloadStart leads
 * to start, then download, then onDownloadTask, which by default queues the download through
 * DialogCallback.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;

import java.io.File;

import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.network.ApiRequest;

/**
 * Downloads an app's apk (to the downloads folder, named after the package) through the system's
 * DownloadManager; as a WebView DownloadListener it takes the downloads a page starts.
 * query tells where an apk stands: 0 when the app is installed, else the DownloadManager status
 * of its download (2 running, 8 done ...), -1 when there is none.
 */
public class ApkDownloader implements DownloadListener {

    public static Status query(String url, String packageName) {
        // When ActivityChecker reports the package, the cursor scan is skipped.
        if (ActivityChecker.isActiveFor(packageName)) {
            return new Status(0);
        }
        int status = -1;
        DownloadManager manager = (DownloadManager) AppContext.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // An empty Query matches every download the manager knows.
        Cursor cursor = manager.query(new DownloadManager.Query());
        if (cursor != null) {
            // The address is resolved the same way DialogCallback.start resolves it before
            // queueing, so it can match the stored URI.
            String uri = ApiRequest.resolveUrl(url);
            // Every row is scanned without stopping. When several downloads share the address, the
            // status of the last matching row is returned.
            while (cursor.moveToNext()) {
                if (uri.equals(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)))) {
                    status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                }
            }
            cursor.close();
        }
        return new Status(status);
    }

    public void download(String url, String packageName) {
        File dir = AppContext.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The file is named after the package, so "a.b" becomes a.b.apk in the app's external
        // downloads folder.
        onDownloadTask(new DialogCallback(url, new File(dir, packageName + ".apk").getPath()));
    }

    /**
     * The download is ready to go; subclasses decide whether to start it.
     */
    protected void onDownloadTask(DialogCallback callback) {
        // A subclass that does not call callback.start leaves nothing queued.
        callback.start();
    }

    public void start(String uri) {
        // The last path segment of the address is passed as the package name, so a link ending in
        // /game saves game.apk.
        download(uri, Uri.parse(uri).getLastPathSegment());
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        start(url);
    }

    /**
     * Where an apk stands (see ApkDownloader).
     */
    public static class Status {
        private final int status;

        Status(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }
}
