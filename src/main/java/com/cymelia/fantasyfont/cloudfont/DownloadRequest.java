/*
 * Plain holder filled through setters before FontDownloader.enqueue; the package-private getters
 * are what the downloader reads on its worker thread.
 */
package com.cymelia.fantasyfont.cloudfont;

import android.net.Uri;

/**
 * One file for FontDownloader: where it comes from, where it goes and who hears about it.
 */
public class DownloadRequest {
    public enum DownloadPriority {
        IMMEDIATE
    }

    private final Uri uri;
    /**
     * Must be set before enqueue: the downloader writes to this URI's path, and a path ending in
     * .tmp is renamed when complete.
     */
    private Uri destination;
    private DownloadPriority priority = DownloadPriority.IMMEDIATE;
    /**
     * May stay null; the downloader then posts no events at all.
     */
    private DownloadCallback callback;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public void setDestination(Uri destination) {
        this.destination = destination;
    }

    public void setPriority(DownloadPriority priority) {
        this.priority = priority;
    }

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    Uri getUri() {
        return uri;
    }

    Uri getDestination() {
        return destination;
    }

    DownloadCallback getCallback() {
        return callback;
    }
}
