/*
 * Value object for one download. start builds a DownloadManager request from the resolved address
 * and queues it with the file as its destination.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import java.io.File;

import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.network.ApiRequest;

/**
 * A pending download of an apk: its address and the file it goes to. start (startDownload from
 * the download prompt) hands it to the system's DownloadManager.
 */
public class DialogCallback {
    private final String url;
    private final String filePath;

    public DialogCallback(String url, String filePath) {
        this.url = url;
        this.filePath = filePath;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public void start() {
        // The address goes through ApiRequest.resolveUrl, as ApkDownloader.query does, so status
        // lookups compare against the same URI.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(ApiRequest.resolveUrl(url)));
        request.setDestinationUri(Uri.fromFile(new File(filePath)));
        DownloadManager manager = (DownloadManager) AppContext.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns an id that is not kept, so this object cannot look up or cancel the
        // download later.
        manager.enqueue(request);
    }

    public void startDownload() {
        start();
    }
}
