// Stand-in for PRDownloader (com.downloader, not served): only the members the app calls.
package com.downloader;

/** Why a download failed: an HTTP error status or a connection fault. */
public final class Error {
    private final String message;

    public Error(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
