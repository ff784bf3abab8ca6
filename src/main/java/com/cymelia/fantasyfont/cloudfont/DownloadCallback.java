/*
 * Listener for one download: progress updates while the body streams, then either a success or an
 * error.
 */
package com.cymelia.fantasyfont.cloudfont;

/**
 * Events of one FontDownloader request, delivered on the main thread. publishId is the id
 * enqueue returned.
 */
public interface DownloadCallback {
    void onProgress(int publishId, long pos, long totalSize, int progress);

    void onSuccess(int publishId);

    /**
     * FontDownloader passes the HTTP status here, or -1 with the exception text when the transfer
     * itself fails.
     */
    void onError(int publishId, int errorCode, String message);
}
