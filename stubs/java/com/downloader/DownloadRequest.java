// Stand-in for PRDownloader (com.downloader, not served): only the members the app calls.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One download: the body goes to a temporary file beside the target, renamed to the target only
 * when complete, so a file that exists is always whole.
 */
public final class DownloadRequest {
    private final DownloadRequestBuilder spec;
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnCancelListener cancelListener;
    private OnProgressListener progressListener;
    private volatile boolean cancelled;

    DownloadRequest(DownloadRequestBuilder spec) {
        this.spec = spec;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        cancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        progressListener = listener;
        return this;
    }

    void cancel() {
        cancelled = true;
    }

    public int start(OnDownloadListener listener) {
        // Each tag keeps only its latest request in this stub, so PRDownloader.cancel(tag) stops
        // only that one, unlike PRDownloader, which cancels every request with the tag.
        if (spec.tag != null) PRDownloader.RUNNING.put(spec.tag, this);
        PRDownloader.EXECUTOR.execute(() -> {
            File target = new File(spec.dirPath, spec.fileName);
            File part = new File(target.getPath() + ".part");
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(spec.url).openConnection();
                int status = connection.getResponseCode();
                if (status >= 400) throw new IOException("HTTP " + status + " for " + spec.url);
                long total = connection.getContentLengthLong();
                File dir = target.getParentFile();
                if (dir != null) dir.mkdirs();
                long done = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        if (cancelled) break;
                        out.write(buffer, 0, n);
                        done += n;
                        Progress progress = new Progress(done, total);
                        if (progressListener != null) main.post(() -> progressListener.onProgress(progress));
                    }
                }
                if (cancelled) {
                    part.delete();
                    if (cancelListener != null) main.post(cancelListener::onCancel);
                } else if (part.renameTo(target)) {
                    main.post(listener::onDownloadComplete);
                } else {
                    throw new IOException("Cannot write " + target);
                }
            } catch (IOException e) {
                part.delete();
                Error error = new Error(e.toString());
                main.post(() -> listener.onError(error));
            } finally {
                if (spec.tag != null) PRDownloader.RUNNING.remove(spec.tag, this);
            }
        });
        // The id depends only on the URL in this stub, unlike PRDownloader, whose id also depends
        // on the folder and file name.
        return spec.url.hashCode();
    }
}
