// Stand-in for PRDownloader (com.downloader, not served): only the members the app calls.
package com.downloader;

/** Bytes written so far and the whole size (-1 when the server gives none). */
public final class Progress {
    public final long currentBytes;
    public final long totalBytes;

    public Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
