/*
 * Abstract FrameLayout base for download widgets. It keeps the context, a progress value starting
 * at 0, a DownloadState starting at NORMAL and a listener. Every constructor stores the context
 * and then calls init(), which subclasses implement together with setProgress.
 */
package com.cymelia.fantasyfont.fonts.ui;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class DownloadLayout extends FrameLayout{

    public enum DownloadState{
        NORMAL,DOWNLOADING,DOWNLOADPAUSE,DOWNLOADSUCCESS,DOWNLOADFAILED
    }

    /**
     * Package-private and never written here; storing a new value is left to subclasses'
     * setProgress.
     */
    int progress = 0;
    final Context context;
    protected DownloadState state = DownloadState.NORMAL;
    protected DownloadListener downloadListener;

    public DownloadLayout(Context context) {
        super(context);
        this.context = context;
        // init() runs inside the super constructor, before a subclass's own field initializers, so
        // those initializers overwrite any field init() sets.
        init();
    }

    public DownloadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public DownloadLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public DownloadLayout(Context context, AttributeSet attrs, int defStyleAttr,
                          int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        init();
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    protected abstract void init();

    public abstract void setProgress(int progress);

    /**
     * Declares no methods; setDownloadListener only stores the reference for subclasses.
     */
    public interface DownloadListener {
    }

}
