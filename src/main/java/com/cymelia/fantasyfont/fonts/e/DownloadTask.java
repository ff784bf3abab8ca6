/*
 * Bridges one xUtils download to its stored FontInfo and to the UI. Each event first updates info
 * (state, and progress on loading or success), persists it through save, then forwards to
 * viewHolder, so the stored record is updated before the view hears of it. switchViewHolder can
 * redirect later events to another holder while the download runs; locking on this orders that
 * swap against cancel and onFinished. setDownloadManager must be called before events arrive,
 * since save uses it without a check.
 */
package com.cymelia.fantasyfont.fonts.e;

import android.content.Intent;

import com.cymelia.fantasyfont.fonts.network.DownloadReporter;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * The xUtils callback of one font download. It keeps the FontInfo's state, saves it through
 * DownloadManager, hands each event to the current view callback and broadcasts progress and
 * success to the screens.
 */
public class DownloadTask implements Callback.ProgressCallback<File>, Callback.Cancelable {
    private final FontInfo info;
    /**
     * Replaced by switchViewHolder; each event goes to whichever holder is current when it fires.
     */
    private DownloadViewCallback viewHolder;
    private DownloadManager downloadManager;
    /**
     * The xUtils handle of the running request; cancel forwards to it once it is set.
     */
    private Callback.Cancelable cancelable;
    /**
     * Set by cancel and by onFinished respectively; either makes switchViewHolder refuse.
     */
    private boolean cancelled = false;
    private boolean ended = false;

    public DownloadTask(DownloadViewCallback viewHolder) {
        this.viewHolder = viewHolder;
        // The task keeps the holder's FontInfo object itself, so state written here is what that
        // holder's getInfo returns.
        this.info = viewHolder.getInfo();
    }

    public void setDownloadManager(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    public void setCancelable(Callback.Cancelable cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * Hands later events to viewHolder. False once the task has ended or been cancelled, so the
     * caller starts a new one.
     */
    public synchronized boolean switchViewHolder(DownloadViewCallback viewHolder) {
        if (cancelled || ended) {
            return false;
        }
        this.viewHolder = viewHolder;
        return true;
    }

    @Override
    public synchronized void cancel() {
        // The flag is set even before a cancelable exists, so a task cancelled early still reports
        // isCancelled and refuses a new holder.
        cancelled = true;
        if (cancelable != null) {
            cancelable.cancel();
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Database errors are only logged: the view still hears the event, and the stored state may
     * then lag behind.
     */
    private void save() {
        try {
            downloadManager.updateInfo(info);
        } catch (DbException e) {
            LogUtil.e(e.getMessage(), e);
        }
    }

    private void broadcast(String action) {
        // The intent carries only an action, no extras, so receivers learn only that something
        // changed.
        x.app().sendBroadcast(new Intent(action));
    }

    @Override
    public void onWaiting() {
    }

    @Override
    public void onStarted() {
        info.setState(DownloadState.STARTED);
        save();
        viewHolder.onStarted();
    }

    @Override
    public void onLoading(long total, long current, boolean isDownloading) {
        // Events with isDownloading false return before touching any state.
        if (!isDownloading) {
            return;
        }
        info.setState(DownloadState.STARTED);
        info.setFileLength(total);
        // Example: 3000 of 12000 bytes stores 25; a total of 0 or less stores 0 instead of
        // dividing.
        info.setProgress(total > 0 ? (int) (current * 100 / total) : 0);
        // Every progress event is saved and broadcast, so writes follow how often xUtils reports.
        save();
        viewHolder.onLoading(total, current);
        broadcast("com.cymelia.fantasyfont.downloadchange");
    }

    @Override
    public void onSuccess(File result) {
        // Progress is forced to 100 whatever the last onLoading stored.
        info.setState(DownloadState.FINISHED);
        info.setProgress(100);
        save();
        // "0" reports isDownload "1": a finished download.
        DownloadReporter.getInstance(x.app()).confirmDownload(info.getFontName(), info.getFontId(), "0");
        viewHolder.onSuccess(result);
        broadcast("com.cymelia.fantasyfont.downloadsuccess");
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        LogUtil.e("download failed: " + info.getFontUrl(), ex);
        // Progress and file length keep their last values next to ERROR.
        info.setState(DownloadState.ERROR);
        save();
        viewHolder.onError(ex, isOnCallback);
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
        // STOPPED rather than ERROR, so a cancelled download is stored differently from a failed
        // one.
        info.setState(DownloadState.STOPPED);
        save();
        viewHolder.onCancelled(cex);
    }

    @Override
    public synchronized void onFinished() {
        // Marks the end before notifying, so a racing switchViewHolder either gets in first or is
        // refused.
        ended = true;
        viewHolder.onFinished();
    }
}
