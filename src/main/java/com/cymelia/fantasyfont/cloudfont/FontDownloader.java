/*
 * Runs each enqueued request on a shared pool of three threads and reports back through a Handler
 * on the main looper. enqueue hands out an increasing id and returns at once; download later
 * connects, streams the body into the destination file, renames it when it carries the .tmp
 * suffix, and posts progress, success or error to the request's callback. fail is the one route
 * for error events, used both for a non-200 status and for thrown exceptions. The finally block in
 * download removes an unfinished file, keyed on the done flag.
 */
package com.cymelia.fantasyfont.cloudfont;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads http and https URIs on background threads into each request's destination. A
 * destination ending in ".tmp" is renamed to the name without it once the download is complete;
 * a failed download leaves no partial file. Callbacks run on the main thread.
 */
class FontDownloader {
    /**
     * Created lazily by getInstance; synchronized so concurrent first calls get the same instance.
     */
    private static FontDownloader instance;

    /**
     * At most three downloads run at once; further requests wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Ids start at 1; getAndIncrement keeps them distinct across calling threads.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);

    static synchronized FontDownloader getInstance() {
        if (instance == null) {
            instance = new FontDownloader();
        }
        return instance;
    }

    private FontDownloader() {
    }

    int enqueue(final DownloadRequest request) {
        // The id is fixed on the caller's thread and captured by the task, so it matches what the
        // callbacks later report.
        final int id = nextId.getAndIncrement();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(id, request);
            }
        });
        return id;
    }

    private void download(final int id, DownloadRequest request) {
        final DownloadCallback callback = request.getCallback();
        // The destination URI's path is the file written, so setDestination must have been called
        // before enqueue.
        File tmpFile = new File(request.getDestination().getPath());
        String path = tmpFile.getPath();
        // Example: /x/a.ttf.tmp gives target /x/a.ttf (four characters dropped); /x/a.ttf is its
        // own target and is written in place.
        File target = path.endsWith(".tmp") ? new File(path.substring(0, path.length() - 4)) : tmpFile;
        HttpURLConnection connection = null;
        // Set only once the file has its final name; until then the finally block deletes tmpFile.
        boolean done = false;
        try {
            // A failed mkdirs goes unnoticed here; opening the output stream then throws, which
            // lands in the catch below.
            tmpFile.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            // 20 s to connect and 20 s without data between reads; a timeout throws an
            // IOException, reported with code -1.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            final int status = connection.getResponseCode();
            // Any status other than 200, e.g. 404, is reported as errorCode 404 with message "HTTP
            // 404"; the return still runs the finally block, which disconnects and deletes
            // tmpFile.
            if (status != HttpURLConnection.HTTP_OK) {
                fail(id, callback, status, "HTTP " + status);
                return;
            }
            // -1 when the server sends no length; progress then stays at 0 percent.
            final long total = connection.getContentLengthLong();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tmpFile);
            try {
                byte[] buffer = new byte[8192];
                long read = 0;
                // -1 so the first chunk always posts an event, even at 0 percent.
                int lastPercent = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    read += n;
                    // Example: 4096 of 8192 bytes gives 50; read * 100 is computed in long, so
                    // large files don't overflow int.
                    final int percent = total > 0 ? (int) (read * 100 / total) : 0;
                    // Posting only when the whole percent changes bounds events to at most 101
                    // with a known length, and a single 0 event without one.
                    if (percent != lastPercent && callback != null) {
                        lastPercent = percent;
                        // Copied into a final local because read keeps changing after the post.
                        final long pos = read;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onProgress(id, pos, total, percent);
                            }
                        });
                    }
                }
            } finally {
                // Closes both streams even when a read or write throws; the exception still
                // reaches the catch below.
                out.close();
                in.close();
            }
            // renameTo returns false instead of throwing, so its failure is turned into an
            // IOException to reach the error path and the cleanup.
            if (!tmpFile.equals(target) && !tmpFile.renameTo(target)) {
                throw new IOException("cannot rename " + tmpFile + " to " + target);
            }
            // From here on the finished file is kept even if a later step throws.
            done = true;
            CloudFontLog.logInfo("downloaded " + target);
            if (callback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(id);
                    }
                });
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, e.g. the ClassCastException when the URI's scheme
            // doesn't open an HttpURLConnection, so such failures also end in onError.
            CloudFontLog.logError("download failed: " + request.getUri(), e);
            // -1 marks a failure without an HTTP status; the message is the exception's toString.
            fail(id, callback, -1, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Deletes whatever was written when the download did not complete, including after a
            // non-200 return; on a missing file delete just returns false.
            if (!done) {
                tmpFile.delete();
            }
        }
    }

    /**
     * Posts onError to the main thread; with a null callback a non-200 failure leaves no trace at
     * all, since only exceptions are logged.
     */
    private void fail(final int id, final DownloadCallback callback, final int errorCode, final String message) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(id, errorCode, message);
                }
            });
        }
    }
}
