/*
 * Base for the UI side of a download: DownloadTask forwards each xUtils event to these abstract
 * methods, and subclasses hold the view fields that xUtils injects from the given view.
 */
package com.cymelia.fantasyfont.fonts.e;

import android.view.View;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.x;

public abstract class DownloadViewCallback {
	/**
	 * Protected and replaceable through setInfo; a DownloadTask keeps the object it read when it
	 * was constructed.
	 */
	protected FontInfo info;

	/**
	 * Injects annotated view fields from view into this callback. DownloadManager passes null when
	 * it makes one itself.
	 */
	public DownloadViewCallback(View view, FontInfo fontInfo) {
		this.info = fontInfo;
		x.view().inject(this, view);
	}

	public final FontInfo getInfo() {
		return info;
	}

	/**
	 * DownloadManager replaces info with the stored record before starting a request.
	 */
	public void setInfo(FontInfo info) {
		this.info = info;
	}

	public abstract void onStarted();

	public abstract void onLoading(long total, long current);

	public abstract void onSuccess(File result);

	public abstract void onError(Throwable ex, boolean isOnCallback);

	public abstract void onCancelled(Callback.CancelledException cex);

	public abstract void onFinished();

}
