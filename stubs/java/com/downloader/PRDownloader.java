// Stand-in for PRDownloader (com.downloader, not served): only the members the app calls.
// It really downloads over HTTP on a background thread and calls back on the main thread.
package com.downloader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PRDownloader {
    static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    static final Map<Object, DownloadRequest> RUNNING = new ConcurrentHashMap<>();

    private PRDownloader() {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    /** Cancels the running download with this tag; its cancel listener hears it. */
    public static void cancel(Object tag) {
        DownloadRequest request = RUNNING.get(tag);
        if (request != null) request.cancel();
    }
}
