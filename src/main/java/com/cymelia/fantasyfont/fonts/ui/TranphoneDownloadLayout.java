/*
 * Shows one font's download control and drives its download through DownloadManager: the download
 * button checks storage and network, may ask before using mobile data, then checks storage
 * permission and free space before starting the task. The inner DownloadViewHolder is both the
 * click handler for the injected buttons and the callback DownloadManager reports to; each
 * callback and click reloads the font info by its path and redraws the buttons from its state.
 * setDownloadInfo, setActivity and setStartDownloadCallback must be called before a download
 * starts. The flags pausedByUser, userCancelled and mResume carry intent from click handlers to
 * the callbacks that follow.
 */
package com.cymelia.fantasyfont.fonts.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymelia.fantasyfont.R;
import com.cymelia.fantasyfont.cloudfont.CloudFont;
import com.cymelia.fantasyfont.fonts.d.ResourceConfig;
import com.cymelia.fantasyfont.fonts.e.DownloadManager;
import com.cymelia.fantasyfont.fonts.e.DownloadViewCallback;
import com.cymelia.fantasyfont.fonts.e.DownloadState;
import com.cymelia.fantasyfont.fonts.e.DownloadTask;
import com.cymelia.fantasyfont.fonts.e.FontInfo;
import com.cymelia.fantasyfont.fonts.network.NetworkUtil;
import com.cymelia.fantasyfont.fonts.f.PermissionCallback;
import com.cymelia.fantasyfont.fonts.f.PermissionManager;
import com.cymelia.fantasyfont.fonts.storage.StorageUtil;
import com.cymelia.fantasyfont.fonts.util.FontFinder;
import com.cymelia.fantasyfont.fonts.util.StorageChecker;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class TranphoneDownloadLayout extends DownloadLayout {

    private Activity mActivity;
    private FontInfo mDownloadInfo;
    private ToastBuilder mToastBuilder;
    /**
     * Set true by three of the constructors; the four-argument one leaves it false, so a layout
     * built through it never asks before downloading over mobile data.
     */
    private boolean mUseMobileDataWarning = false;
    /**
     * When true, an ERROR state shows no failure toast; set through setActivityResume and cleared
     * each time a download task is started.
     */
    private boolean mResume = false;
    /**
     * Tells the next onStarted callback to skip its refresh; that callback always clears it again.
     */
    private boolean pausedByUser = false;
    /**
     * When true, onCancelled skips its refresh; the pause handlers set it back to false so a stop
     * still redraws the buttons.
     */
    private boolean userCancelled = false;
    private ProgressButton progressButton;

    private DownloadViewHolder viewHolder;
    private com.cymelia.fantasyfont.fonts.e.DownloadState state;

    private com.cymelia.fantasyfont.fonts.c.DownloadListener startDownloadCallback;
    /**
     * Passed as given to StorageChecker for the free-space check before a download starts.
     */
    private String mFileSize;

    public TranphoneDownloadLayout(Context context) {
        super(context);
        mUseMobileDataWarning = true;
    }

    public TranphoneDownloadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mUseMobileDataWarning = true;
    }

    public TranphoneDownloadLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mUseMobileDataWarning = true;
    }

    @SuppressLint("NewApi")
    public TranphoneDownloadLayout(Context context, AttributeSet attrs, int defStyleAttr,
                                   int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {

        // Inflates the configured layout into this view and attaches it. The holder is built with
        // mDownloadInfo as it stands here; setDownloadInfo later hands the real info to the
        // holder.
        View downloadView = LayoutInflater.from(context).inflate(ResourceConfig.getInstance().getDownloadLayout(context),
                this, true);
        viewHolder = new DownloadViewHolder(downloadView, mDownloadInfo);
        downloadView.setTag(viewHolder);

        mToastBuilder = new ToastBuilder(context);
    }

    @Override
    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
        // Uses the holder's progress button, so it must not be called before init has built the
        // holder.
        viewHolder.progressButton.setProgress(this.progress);
    }

    private void setTextSafely(TextView view, String text) {
        if (view != null) view.setText(text);
    }

    private void setTextResSafely(TextView view, int resId) {
        if (view != null) view.setText(resId);
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setActivityResume(Boolean resume) {
        this.mResume = resume;
    }

    public void setFileSize(String fileSize) {
        this.mFileSize = fileSize;
    }

    public void setDownloadInfo(FontInfo info) {
        mDownloadInfo = info;
        // Also hands the info to the holder, which later swaps it for the copy DownloadManager
        // keeps for the same font path.
        viewHolder.setInfo(info);
    }

    private void resumeAfterPermission() {
        checkPermissionAndDownload();
    }

    /**
     * Only write permission is tested, but both storage permissions are requested. With
     * permission, a storage shortage stops here with a toast; otherwise the pause control is
     * shown, the stored progress drawn and the task started. mActivity must be set for the request
     * branch.
     */
    private void checkPermissionAndDownload() {
        final String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        if (PermissionManager.getInstance().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            setTextSafely(progressButton, "");

            if (StorageChecker.getInstance().isStorageInsufficient(mFileSize)) {
                mToastBuilder.setMessage(context.getString(R.string.data_is_full)).show();
            } else {
                viewHolder.pauseButton.setVisibility(VISIBLE);
                setProgress(mDownloadInfo.getProgress());
                startDownloadTask();
            }
        } else {
            PermissionManager.getInstance().requestPermissions(mActivity, permissions, new PermissionCallback() {
                @Override
                public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
                    // Code 1 (granted) runs the whole check again, so permission is confirmed once
                    // more before any download starts.
                    if (code == 1) {
                        resumeAfterPermission();
                    } else {
                        mToastBuilder.setMessage(context.getString(R.string.authorize_sd_card_access))
                                .show();
                    }
                }
            });
        }
    }

    private void startDownloadTask() {
        // A missing path, or one containing the text null, is rebuilt from the font directory for
        // the info's locale plus the file name; for example directory d and file f.ttf give
        // d/f.ttf with the platform separator.
        if (mDownloadInfo != null
                && (mDownloadInfo.getFontPath() == null ||
                mDownloadInfo.getFontPath().contains("null"))) {
            mDownloadInfo.setFontPath(StorageUtil.getFontDirectory(mDownloadInfo.getLocale())
                    + File.separator + mDownloadInfo.getFileName());
        }

        FontFinder fontFinder = FontFinder.getInstance();
        if (mDownloadInfo != null && mDownloadInfo.getFileName() != null) {
            fontFinder.simplifyFontName(mDownloadInfo.getFileName());
        }

        // Clearing mResume means a failure of this download will show its toast.
        mResume = false;
        try {
            // The holder is passed as the progress callback, so state changes arrive in its
            // overridden methods.
            DownloadManager.getInstance().startDownload(
                    mDownloadInfo.getFontUrl(),
                    mDownloadInfo.getFontName(),
                    mDownloadInfo.getFileName(),
                    mDownloadInfo.getFontId(),
                    mDownloadInfo.getFontPath(),
                    mDownloadInfo.isAutoResume(),
                    mDownloadInfo.isAutoRename(),
                    viewHolder);
        } catch (Exception e) {
            // A failing start is only logged; the start callback below still runs.
            e.printStackTrace();

        }
        // Called without a null check, so setStartDownloadCallback must come before any start.
        startDownloadCallback.onDownloadStart();
    }

    /**
     * OK goes on to the permission and space checks; Cancel only closes the dialog, which
     * DialogBuilder does before calling any listener.
     */
    public void showMobileDataDialog() {
        new DialogBuilder(context)
                .setTitle(getResources().getString(R.string.use_font_title))
                .setMessage(getResources().getString(R.string.confirm_use_mobile_data))
                .setPositiveButton(getResources().getString(android.R.string.ok),
                        new DialogBuilder.PositiveClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.i("DownloadManager", "showMobileDataDialog startDownload");
                                checkPermissionAndDownload();
                            }
                        })
                .setNegativeButton(getResources().getString(android.R.string.cancel),
                        new DialogBuilder.NegativeClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        })
                .show();
    }

    /**
     * The annotated members follow xUtils conventions: ViewInject names the view for each field
     * and Event names the view whose clicks call each method. The same object receives the
     * download callbacks, so clicks and progress updates share one info field.
     */
    public class DownloadViewHolder extends DownloadViewCallback {

        @ViewInject(R.id.download_button)
        ProgressButton progressButton;
        @ViewInject(R.id.download)
        Button downloadButton;
        @ViewInject(R.id.pause)
        ImageView pauseButton;

        public DownloadViewHolder(View view, FontInfo info) {
            super(view, info);
        }

        @Event(R.id.download)
        private void startDownloadEvent(View v) {
            // Reloads by path so the decision uses DownloadManager's current state rather than an
            // older copy.
            FontInfo stored = DownloadManager.getInstance().findInfoByPath(info.getFontPath());
            if (stored != null) info = stored;

            // Order matters: low storage is refused before the network is checked, and mobile data
            // asks for confirmation before the permission check.
            if (CloudFont.isStorageLow()) {
                mToastBuilder.setMessage(context.getString(R.string.toast_sdcard_insufficient_space)).show();
                return;
            }

            state = info.getState();
            if (!NetworkUtil.isNetworkConnected(context)) {
                mToastBuilder.setMessage(context.getString(R.string.no_network_massage)).show();
            } else if (mUseMobileDataWarning && NetworkUtil.isMobileConnected(context)) {
                Log.i("DownloadManager", "showMobileDataDialog");
                showMobileDataDialog();
            } else {
                checkPermissionAndDownload();
            }
        }

        @Event(R.id.download_button)
        private void downloadEvent(View v) {
            FontInfo stored = DownloadManager.getInstance().findInfoByPath(info.getFontPath());

            if (stored != null) info = stored;
            state = info.getState();

            switch (state) {
                default:
                    return;
            }
        }

        @Event(R.id.pause)
        private void pauseEvent(View v) {
            FontInfo stored = DownloadManager.getInstance().findInfoByPath(info.getFontPath());
            if (stored != null) info = stored;

            state = info.getState();
            switch (state) {
                // Pausing: userCancelled is cleared so the cancel callback that follows the stop
                // redraws the buttons, and the pause icon is selected to show the paused look.
                case STARTED:
                    userCancelled = false;
                    DownloadManager.getInstance().stopDownload(info);
                    viewHolder.pauseButton.setVisibility(VISIBLE);
                    pauseButton.setSelected(true);
                    break;
                case STOPPED:
                    // Resuming over mobile data asks first; Cancel keeps the paused look and sets
                    // pausedByUser.
                    if (mUseMobileDataWarning && NetworkUtil.isMobileConnected(context)) {
                        new DialogBuilder(context)
                                .setTitle(getResources().getString(R.string.use_font_title))
                                .setMessage(getResources().getString(R.string.confirm_use_mobile_data))
                                .setPositiveButton(getResources().getString(android.R.string.ok),
                                        new DialogBuilder.PositiveClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                checkPermissionAndDownload();
                                            }
                                        })
                                .setNegativeButton(getResources().getString(android.R.string.cancel),
                                        new DialogBuilder.NegativeClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                viewHolder.pauseButton.setVisibility(VISIBLE);
                                                pauseButton.setSelected(true);
                                                pausedByUser = true;
                                                userCancelled = false;
                                            }
                                        })
                                .show();
                    } else {
                        viewHolder.pauseButton.setVisibility(VISIBLE);
                        userCancelled = false;
                        // The next onStarted skips its refresh and clears pausedByUser.
                        pausedByUser = true;
                        // The same task start as the download button uses, but without the
                        // permission and space checks.
                        startDownloadTask();
                        pauseButton.setSelected(false);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onStarted() {
            // Example: a resume from the pause button sets pausedByUser, so this call leaves the
            // buttons as the click set them, and the following onStarted refreshes again.
            if (!pausedByUser) {
                refreshState();
            }
            pausedByUser = false;
        }

        @Override
        public void onFinished() {
            refreshState();
        }

        @Override
        public void onLoading(long total, long current) {
            refreshState();
        }

        @Override
        public void onSuccess(File result) {
            refreshState();
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            refreshState();
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
            if (!userCancelled)
                refreshState();
        }

        /**
         * Reloads the stored info, restarts a download marked STARTED that has no task, then sets
         * visibility, text and progress from the state. Every progress callback except onStarted
         * and onCancelled always lands here.
         */
        public void refreshState() {
            FontInfo stored = DownloadManager.getInstance().findInfoByPath(info.getFontPath());
            if (stored != null) {
                DownloadTask task = DownloadManager.getInstance().getTask(stored);

                // Marked as started but no running task: start it again
                if (stored.getState() == com.cymelia.fantasyfont.fonts.e.DownloadState.STARTED && task == null) {
                    // This restart also calls startDownloadCallback.onDownloadStart and clears
                    // mResume.
                    startDownloadTask();
                }

                info = stored;
            }

            state = info.getState();
            switch (state) {
                case STARTED:
                    pauseButton.setSelected(false);
                    pauseButton.setVisibility(VISIBLE);
                    downloadButton.setVisibility(GONE);
                    progressButton.setVisibility(VISIBLE);
                    setTextSafely(progressButton,info.getProgress() + "%");
                    setProgress(info.getProgress());
                    break;
                case STOPPED:
                    pauseButton.setVisibility(VISIBLE);
                    downloadButton.setVisibility(GONE);
                    progressButton.setVisibility(VISIBLE);
                    pauseButton.setSelected(true);
                    progressButton.setText(info.getProgress() + "%");
                    setProgress(info.getProgress());
                    break;
                case WAITING:
                    pauseButton.setVisibility(GONE);
                    downloadButton.setVisibility(VISIBLE);
                    downloadButton.setText(getResources().getString(R.string.download));
                    progressButton.setVisibility(GONE);
                    setTextResSafely(progressButton,R.string.download);
                    setProgress(0);
                    break;
                case ERROR:

                    pauseButton.setVisibility(GONE);
                    downloadButton.setVisibility(VISIBLE);
                    downloadButton.setText(getResources().getString(R.string.download));
                    progressButton.setVisibility(GONE);
                    setTextResSafely(progressButton,R.string.download);

                    Log.i("DownloadManager", "mResume:" + mResume);
                    // mResume true, as set through setActivityResume, hides the failure toast for
                    // this refresh.
                    if (!mResume) {
                        mToastBuilder.setMessage(context.getString(R.string.download_failed)).show();
                    }
                    break;
                case FINISHED:
                    // The toast and onFinish fire only while the view still shows a download in
                    // progress: progress bar visible and download button gone. A font already
                    // finished when first drawn shows the download button, so it gets neither;
                    // after this branch the download button is visible, so later FINISHED
                    // refreshes stay quiet too.
                    if(progressButton.getVisibility() == VISIBLE && downloadButton.getVisibility() == GONE ){
                        mToastBuilder.setMessage(context.getString(R.string.download_complete)).show();
                        startDownloadCallback.onFinish();
                    }
                    pauseButton.setVisibility(GONE);
                    downloadButton.setVisibility(VISIBLE);
                    downloadButton.setText(getResources().getString(R.string.use));

                    progressButton.setVisibility(GONE);
                    progressButton.setClickable(true);
                    setProgress(info.getProgress());
                    break;
                default:
                    break;
            }

        }

        /**
         * Resets the controls to the download look without touching the stored info state or the
         * visibility of the download and progress buttons.
         */
        public void resetToDownload() {
            pauseButton.setVisibility(GONE);
            downloadButton.setText(getResources().getString(R.string.download));
            progressButton.setClickable(true);
            setTextResSafely(progressButton,R.string.download);
            setProgress(0);
        }

        /**
         * Changes the holder's info object to WAITING with zero progress; after a reload has found
         * one, this is the same object DownloadManager holds.
         */
        public void markWaiting() {
            if (info != null) {
                info.setState(com.cymelia.fantasyfont.fonts.e.DownloadState.WAITING);
                info.setProgress(0);
                setProgress(0);
            }
        }

        /**
         * Redraws only the progress display: WAITING shows the download label, other states show
         * the percentage, e.g. progress 42 gives 42%.
         */
        public void updateProgress() {
            FontInfo stored = DownloadManager.getInstance().findInfoByPath(info.getFontPath());
            if (stored != null) info = stored;

            if (info.getState() == com.cymelia.fantasyfont.fonts.e.DownloadState.WAITING) {
                setTextResSafely(progressButton,R.string.download);
            } else {
                progressButton.setProgress(info.getProgress());
                setTextSafely(progressButton,info.getProgress() + "%");
            }
        }

    }

    /**
     * Needed before any download starts or finishes, since both paths call it without a null
     * check.
     */
    public void setStartDownloadCallback(com.cymelia.fantasyfont.fonts.c.DownloadListener startDownloadCallback) {
        this.startDownloadCallback = startDownloadCallback;
    }
}
