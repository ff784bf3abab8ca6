/*
 * Subclass of DownloadViewCallback for one view and one font record; every xUtils download event
 * it overrides, from start and progress to success, error, cancel and finish, does nothing.
 */
package com.cymelia.fantasyfont.fonts.e;

import android.view.View;

import java.io.File;

import org.xutils.common.Callback;

public class DownloadCallback extends DownloadViewCallback {

    /**
     * Hands the view and the font record to DownloadViewCallback unchanged.
     */
    public DownloadCallback(View currentView, FontInfo mFontDownloadInfo) {
        super(currentView, mFontDownloadInfo);
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onLoading(long total, long current) {

    }

    @Override
    public void onSuccess(File result) {

    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {

    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {

    }

    @Override
    public void onFinished() {

    }
}
