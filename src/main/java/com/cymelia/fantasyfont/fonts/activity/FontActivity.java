/*
 * Shows one downloadable font's details, downloads it through a shared download manager, and hands
 * a downloaded file to an external apply screen. Intent extras supply the font record, colour
 * choice and calling package. onCreate builds the views and the download record, and onResume
 * reattaches the download layout and works out whether the download layout or the use button is
 * visible. Two receivers share the activity's state: one follows download progress and completion
 * and deletes a finished file that fails validation, the other closes the screen on a home key
 * press or a locale change. A main-thread handler carries the delayed work, and storage permission
 * is requested through a shared manager before a font file is read or fetched.
 */
package com.cymelia.fantasyfont.fonts.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cymelia.fantasyfont.R;
import com.cymelia.fantasyfont.cloudfont.CloudFont;
import com.cymelia.fantasyfont.cloudfont.CloudFontFile;
import com.cymelia.fantasyfont.cloudfont.DownloadCallback;
import com.cymelia.fantasyfont.fonts.ThemeColors;
import com.cymelia.fantasyfont.fonts.analytics.FontEventLogger;
import com.cymelia.fantasyfont.fonts.application.MagicFontApp;
import com.cymelia.fantasyfont.fonts.c.DownloadListener;
import com.cymelia.fantasyfont.fonts.e.DownloadManager;
import com.cymelia.fantasyfont.fonts.e.DownloadState;
import com.cymelia.fantasyfont.fonts.e.FontInfo;
import com.cymelia.fantasyfont.fonts.f.PermissionCallback;
import com.cymelia.fantasyfont.fonts.f.PermissionManager;
import com.cymelia.fantasyfont.fonts.network.NetworkUtil;
import com.cymelia.fantasyfont.fonts.storage.StorageUtil;
import com.cymelia.fantasyfont.fonts.ui.DialogBuilder;
import com.cymelia.fantasyfont.fonts.ui.NavBarUtils;
import com.cymelia.fantasyfont.fonts.ui.ToastBuilder;
import com.cymelia.fantasyfont.fonts.ui.TranphoneDownloadLayout;
import com.cymelia.fantasyfont.fonts.ui.WordTextView;
import com.cymelia.fantasyfont.fonts.util.FontFinder;
import com.cymelia.fantasyfont.fonts.util.FontNameReader;
import com.cymelia.fantasyfont.fonts.util.FontUtils;
import com.cymelia.fantasyfont.fonts.util.StorageChecker;
import com.cymelia.fantasyfont.fonts.util.UserFontStore;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import org.xutils.x;

/**
 * Listens for clicks on the sample text, use and delete buttons, but onClick acts only on the use
 * button. As a DownloadListener it gets start and finish calls from the download layout, which
 * receives this activity through setStartDownloadCallback in onResume.
 */
public class FontActivity extends BaseActivity implements View.OnClickListener, DownloadListener {
    /**
     * Message codes for handler: 0 rechecks whether this font is the current one, 1 closes the
     * screen, 2 shows the applied toast.
     */
    private static final int MSG_RETRY_LOAD_TYPEFACE = 0;
    private static final int MSG_FINISH = 1;
    private static final int MSG_SHOW_APPLY_SUCCESS = 2;

    private Button useButton, deleteButton;
    /**
     * Font record from the "tag" extra. Almost every method skips its work when this is null.
     */
    private CloudFontFile fontInfo;
    private WordTextView wordTextLayout;
    private String locale;
    private String fontId = null;
    private ScrollView scrollView;
    private TranphoneDownloadLayout.DownloadViewHolder downloadLayoutCallback;
    private TranphoneDownloadLayout downloadLayout;
    /**
     * Another installed file for the font. When it is null or missing, updateButtonVisibility and
     * updateUseButton fall through to the download state.
     */
    private File subFile;
    /**
     * Picks a colour when no ColorId extra is given; the default 4 gives index 4 % 8 = 4.
     */
    private int viewPosition;
    private boolean needsRefresh = false;
    private DownloadManager downloadManager;
    /**
     * Download record for fontPath, either found in the DownloadManager or built fresh in the
     * WAITING state by createDownloadInfo.
     */
    private FontInfo downloadInfo;
    /**
     * Counts handler rechecks of the current font; reset to 0 in onResume, in onPause and when a
     * recheck run ends.
     */
    private int retryCount = 0;
    private String fontPath;
    private String fontFilePath;
    private FontFinder fontFinder;

    /**
     * Set to true in onCreate, so the first home key press closes the screen unless the recent
     * apps key has cleared it first.
     */
    private boolean homekeyPressed = false;

    /**
     * -1 when the extra is absent; any negative value falls back to viewPosition for colours.
     */
    private int colorId;
    private int localType;
    private DialogBuilder dialog;
    /**
     * Package of the caller, used to restrict which app may handle the apply intent.
     */
    private String fromPackage;
    private ToastBuilder toast;

    /**
     * Bound to the main looper, so every message and posted runnable runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RETRY_LOAD_TYPEFACE:
                    retryCount++;
                    // Drops any queued recheck so that at most one is pending.
                    handler.removeMessages(MSG_RETRY_LOAD_TYPEFACE);
                    if (fontInfo != null && fontInfo.getFileName() != null) {
                        // The font counts as current when its file name contains the name reported
                        // by FontUtils; the buttons are then refreshed and the count is cleared.
                        if (fontInfo.getFileName().contains(FontUtils.getCurrentFontName())) {
                            updateButtonVisibility();
                            retryCount = 0;
                        } else {
                            // The first message raises the count to 1. Counts 1 to 7 each schedule
                            // another check 200 ms later, and the check at count 8 resets to 0
                            // without rescheduling, so a run ends about 1.4 s after it starts.
                            if (retryCount < 8) {
                                handler.sendEmptyMessageDelayed(MSG_RETRY_LOAD_TYPEFACE, 200);
                            } else {
                                retryCount = 0;
                            }
                        }
                    }
                    break;
                case MSG_FINISH:
                    finish();
                    break;
                case MSG_SHOW_APPLY_SUCCESS:
                    if (toast != null) {
                        toast.setMessage(getResources().getString(R.string.used_success)).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arms the home key rule in systemReceiver, so a home key press closes the screen.
        homekeyPressed = true;
        Log.i("FontActivity", "FontActivity onCreate");
        // Initializes the xUtils library with the application before any view or download work
        // starts.
        x.Ext.init(getApplication());
        // Extras must be read first, because initView depends on fontInfo.
        loadIntentExtras(getIntent());
        initView();
        toast = new ToastBuilder(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("FontActivity", "FontActivity onResume");
        // Starts each visible period with a fresh recheck count.
        retryCount = 0;
        PermissionManager.getInstance().init(getApplicationContext());
        // Reattaches this activity and its callback to the download layout each time the screen
        // resumes.
        if (downloadLayout != null) {
            this.downloadLayout.setActivity(this);
            this.downloadLayout.setActivityResume(true);
            this.downloadLayout.setStartDownloadCallback(this);
        }
        needsRefresh = false;
        // Refreshes the download layout's state first, then chooses between the download layout
        // and the use button based on whether the file exists.
        refreshDownloadLayout();
        updateButtonVisibility();
    }

    /**
     * Reads the font record, colour inputs, local type and calling package. Absent keys fall back
     * to 4 for the position, -1 for the colour, 0 for the type and null for the package.
     */
    private void loadIntentExtras(Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                fontInfo = (CloudFontFile) extras.getSerializable("tag");
                viewPosition = extras.getInt("view_position", 4);
                colorId = extras.getInt("ColorId", -1);
                localType = extras.getInt("local_type", 0);
                fromPackage = extras.getString("frompack");
                Log.i("chuanyinads", "mLocalType:" + localType);
            }
        }
    }

    /**
     * The order matters: the layout is inflated before views are bound, loadDownloadState sets
     * fontPath and downloadInfo before bindViews hands them to the layout, and fontFinder is set
     * before it is used on the last line.
     */
    private void initView() {
        PermissionManager.getInstance().init(getApplicationContext());
        if (fontInfo == null) {
            // finish() does not leave this method. The steps below still run and check fontInfo
            // for null before each use.
            finish();
        }
        if (fontInfo != null) {
            locale = fontInfo.getLocale();
        }
        setContentView(R.layout.activity_font);
        // Unregistered in onDestroy together with downloadReceiver.
        registerSystemReceiver();
        FontFinder.getInstance().loadFontFiles();
        if (fontInfo != null) {
            fontId = fontInfo.getId();
        }
        initFontFinder();
        loadDownloadState();
        bindViews();
        // Completion and progress broadcasts from the downloader are handled by downloadReceiver.
        IntentFilter filter = new IntentFilter("com.cymelia.fantasyfont.downloadsuccess");
        filter.addAction("com.cymelia.fantasyfont.downloadchange");
        registerReceiver(this.downloadReceiver, filter);
        if (fontInfo != null && fontInfo.getFileName() != null) {
            fontFilePath = fontFinder.simplifyFontName(fontInfo.getFileName());
        }
    }

    private void initFontFinder() {
        fontFinder = FontFinder.getInstance();
    }

    /**
     * Adds bottom padding equal to the navigation bar height to the button row, so the row sits
     * above a software navigation bar.
     */
    private void applyNavBarPadding() {
        if (NavBarUtils.hasNavBar(getApplicationContext())) {
            LinearLayout applyButtonLayout = findViewById(R.id.use_button_layout);
            if (applyButtonLayout != null) {
                applyButtonLayout.setPadding(0, 0, 0, NavBarUtils.getNavBarHeight(getApplicationContext()));
            }
        }
    }

    @Override
    public void onPause() {
        // Clears the count and any pending recheck, so no rechecks run while the screen is paused.
        super.onPause();
        retryCount = 0;
        if (handler != null) {
            handler.removeMessages(MSG_RETRY_LOAD_TYPEFACE);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters both receivers registered in initView and closes a store-prompt dialog that
        // is still showing.
        super.onDestroy();
        Log.i("FontActivity", "onDestroy mReceiver:" + this.downloadReceiver);
        if (downloadReceiver != null) {
            unregisterReceiver(this.downloadReceiver);
        }
        // Only the dialog built in launchFontApply is kept in this field; the use-confirm dialog
        // is not.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        unregisterSystemReceiver();
    }

    /**
     * Finds the views, fills in the name, size and version text, attaches the download record to
     * the layout, and ends with applyFontStyle, which needs wordTextLayout and scrollView to be
     * bound.
     */
    private void bindViews() {
        wordTextLayout = findViewById(R.id.word_text_layout);
        TextView fontNameView = wordTextLayout.getFontNameView();
        TextView fontSizeView = findViewById(R.id.size);
        TextView fontVersionView = findViewById(R.id.version);
        this.useButton = findViewById(R.id.use);
        this.deleteButton = findViewById(R.id.delete);
        this.downloadLayout = findViewById(R.id.download_layout);
        if (fontInfo != null && downloadLayout != null) {
            downloadLayout.setFileSize(fontInfo.getSize());
        }
        // The download layout carries its DownloadViewHolder as a tag. That holder is later used
        // to refresh state, show progress and reset to the download state.
        downloadLayoutCallback = (TranphoneDownloadLayout.DownloadViewHolder) downloadLayout.getTag();
        if (wordTextLayout != null) {
            wordTextLayout.setOnClickListener(this);
        }

        if (useButton != null) {
            useButton.setOnClickListener(this);
        }

        if (deleteButton != null) {
            deleteButton.setOnClickListener(this);
        }
        if (fontInfo != null) {
            String fontName = fontInfo.getName();
            if (fontName != null && fontNameView != null) {
                fontNameView.setText(fontName);
            }
        }
        DecimalFormat fileSizeformat = new DecimalFormat("##0.00");

        if (fontInfo != null && fontInfo.getSize() != null) {
            // The size string holds bytes and is shown in MiB to two decimals. For example,
            // "3145728" becomes 3145728 / 1024 / 1024 = 3.00; a value that is not numeric throws
            // here.
            String fontSize = getString(R.string.font_size) + fileSizeformat.format(Integer.valueOf(fontInfo.getSize()) / 1024d / 1024d);
            // Spanish locales get a decimal comma, so "3.00" becomes "3,00". The replace covers
            // the whole string, including the label prefix.
            if (Locale.getDefault().getLanguage() != null && Locale.getDefault().getLanguage().equals("es")) {
                if (fontSize != null && fontSize.contains(".")) {
                    fontSize = fontSize.replace(".", ",");
                }
            }

            if (fontSizeView != null) {
                fontSizeView.setText(fontSize + getString(R.string.size_unit));
            }
        }

        if (fontInfo != null && fontInfo.getVersion() != null) {
            String fontVersion = fontInfo.getVersion();
            // Adds a "v" prefix unless the version already holds one anywhere, so "1.2" becomes
            // "v1.2" and "v1.2" stays the same.
            if (!fontVersion.contains("v")) {
                fontVersion = "v" + fontVersion;
            }
            if (fontVersionView != null) {
                fontVersionView.setText(getString(R.string.font_version) + fontVersion);
            }
        }
        // Builds a fallback record if loadDownloadState left none, so the layout always receives
        // download info when fontInfo is present.
        if (downloadInfo == null) {
            createDownloadInfo();
        }
        if (downloadLayout != null && downloadInfo != null) {
            downloadLayout.setDownloadInfo(downloadInfo);
        }
        applyNavBarPadding();
        TextView fontTitle = findViewById(R.id.chuanyin_font_title);
        if (fontTitle != null && fontInfo != null && fontInfo.getName() != null) {
            fontTitle.setText(fontInfo.getName());
        }
        // The name view is hidden; the title view set above shows the font name.
        if (fontNameView != null) {
            fontNameView.setVisibility(View.INVISIBLE);
        }
        scrollView = findViewById(R.id.scroll_layout);

        TextView fontDetailText = findViewById(R.id.font_detail);
        if (fontDetailText != null) {
            fontDetailText.setText(getResources().getString(R.string.details) + ": ");
        }
        applyFontStyle();
    }

    /**
     * Looks for an existing download record under this font's target path. A missing record, or
     * one without a file name, is replaced by a fresh one.
     */
    private void loadDownloadState() {
        downloadManager = DownloadManager.getInstance();
        if (fontInfo != null) {
            // Target path is the locale's font directory, then the separator, then the file name.
            // createDownloadInfo copies this path.
            fontPath = StorageUtil.getFontDirectory(fontInfo.getLocale()) + File.separator + fontInfo.getFileName();
            downloadInfo = downloadManager.findInfoByPath(fontPath);
            if (downloadInfo == null || downloadInfo.getFileName() == null) {
                createDownloadInfo();
            } else {
                // A finished download whose file is gone is dropped and started over
                if (!fontInfo.exists() && downloadInfo.getState() == DownloadState.FINISHED) {
                    try {
                        // If deletion throws, downloadInfo keeps the old FINISHED record.
                        downloadManager.deleteDownload(downloadInfo);
                        createDownloadInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Creates a WAITING record from fontInfo and the current fontPath. It does not overwrite a
     * file of the same name, and it resumes a partial download.
     */
    private void createDownloadInfo() {
        downloadInfo = new FontInfo();
        if (downloadInfo != null && fontInfo != null) {
            downloadInfo.setLocale(fontInfo.getLocale());
            downloadInfo.setFontName(fontInfo.getName());
            downloadInfo.setFileName(fontInfo.getFileName());
            downloadInfo.setFontUrl(fontInfo.getURL());
            downloadInfo.setFontPath(fontPath);
            downloadInfo.setFontId(fontInfo.getId());
            downloadInfo.setState(DownloadState.WAITING);
            downloadInfo.setAutoRename(false);
            downloadInfo.setAutoResume(true);
        }
    }

    /**
     * Colours the sample texts and the background, then loads a typeface. It uses the downloaded
     * file when it exists; otherwise it uses the sub file, which may first have to be downloaded
     * under write permission.
     */
    private void applyFontStyle() {
        if (wordTextLayout != null) {
            List<TextView> wordTextView = wordTextLayout.getWordTextView();
            if (wordTextView != null && wordTextView.size() > 0) {
                for (TextView textView : wordTextView) {
                    // A given ColorId picks the text colour directly. Otherwise the position picks
                    // it: position 10 gives index 10 % 8 = 2.
                    if (colorId >= 0) {
                        textView.setTextColor(ThemeColors.primaryColors[colorId]);
                    } else {
                        textView.setTextColor(ThemeColors.primaryColors[viewPosition % 8]);
                    }
                    // With no font id, each sample text shows the default phrase resource.
                    if (fontId == null) {
                        textView.setText(getResources().getString(R.string.famous_0));
                    }
                }
            }
        }
        if (scrollView != null) {
            if (colorId >= 0) {
                scrollView.setBackgroundColor(ThemeColors.pastelColors[colorId % 8]);
            } else {
                scrollView.setBackgroundColor(ThemeColors.pastelColors[viewPosition % 8]);
            }
        }
        // The catch covers Typeface.createFromFile failing on an unreadable file, which would
        // otherwise crash onCreate.
        try {
            if (fontInfo != null && fontInfo.exists()) {
                if (this.wordTextLayout != null) {
                    this.wordTextLayout.setTypeface(Typeface.createFromFile(fontInfo.getFile()));
                }
            } else {
                if (PermissionManager.getInstance().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    loadTypefaceWithDownload();
                } else {
                    PermissionManager.getInstance().requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                    }, new PermissionCallback() {
                        @Override
                        public void onRequestPermissionsResult(int result, String[] permissions, int[] grantResults) {
                            // A result of 1 is treated as granted; any other value only shows the
                            // storage-access toast.
                            if (result == 1) {
                                loadTypefaceWithDownload();
                            } else {
                                if (toast != null) {
                                    toast.setMessage(getResources().getString(R.string.authorize_sd_card_access)).show();
                                }
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the layout's holder to redraw from the current download record.
     */
    private void refreshDownloadLayout() {
        if (downloadLayoutCallback != null) {
            downloadLayoutCallback.refreshState();
        }
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.use) {
            // Refuses to apply the font when storage is low and shows the data-full toast instead.
            if (StorageChecker.getInstance().isLowStorage()) {
                if (toast != null) {
                    toast.setMessage(getString(R.string.data_is_full)).show();
                }
                return;
            }
            checkStorageAndUse();
        }
    }

    /**
     * Checks read permission only, but requests read and write together. On grant it shows the
     * confirm dialog; on denial it shows the storage-access toast.
     */
    private void checkStorageAndUse() {
        if (PermissionManager.getInstance().hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showUseDialog();
        } else {
            PermissionManager.getInstance().requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            }, new PermissionCallback() {
                @Override
                public void onRequestPermissionsResult(int result, String[] permissions, int[] grantResults) {
                    if (result == 1) {
                        showUseDialog();
                    } else {
                        if (toast != null) {
                            toast.setMessage(getString(R.string.authorize_sd_card_access)).show();
                        }
                    }
                }
            });
        }
    }


    /**
     * Asks for confirmation before applying. Only the positive button leads to applyFontNow; the
     * negative listener does nothing.
     */
    private void showUseDialog() {
        new DialogBuilder(this).setTitle(getResources().getString(R.string.use_font_title))
                .setMessage(getResources().getString(R.string.use_font_massage))
                .setPositiveButton(getResources().getString(android.R.string.ok),
                        new DialogBuilder.PositiveClickListener() {
                            @Override
                            public void onClick(View view) {
                                applyFontNow();
                            }
                        })
                .setNegativeButton(getResources().getString(android.R.string.cancel),
                        new DialogBuilder.NegativeClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        })
                .show();
    }


    /**
     * Does nothing unless the font file exists. The apply event is logged before the apply screen
     * is looked up, even if no handler is found.
     */
    private void applyFontNow() {
        if (fontInfo != null && fontInfo.getFile() != null && fontInfo.exists()) {
            String fontPath = fontInfo.getFile().getAbsolutePath();
            FontEventLogger.getInstance(MagicFontApp.getAppContext()).logFontApply(fontInfo.getId());
            launchFontApply(fontPath);
        }
    }



    private void launchFontApply(String fontPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("fontprotocol://font_apply_activity?fontPath=" + fontPath));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The intent is pinned to the calling package, when one was passed in, before resolution,
        // so only a handler in that package counts.
        if (!TextUtils.isEmpty(fromPackage)) {
            intent.setPackage(fromPackage);
        }
        // The path is saved and announced only when some activity resolves the intent; otherwise a
        // dialog offers a store page.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
            // 保存用户字体路径
            UserFontStore.getInstance(this).saveUserFontPath(fontPath);
            // Sets a static flag on UserFontStore that other code in the process can read.
            UserFontStore.enabled = true;
            Intent broadcastIntent = new Intent("com.cymelia.fantasyfont.ACTION_FONT_APPLIED");
            // A local broadcast reaches receivers in this process only.
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        } else {
            dialog = new DialogBuilder(this).setTitle(getResources().getString(R.string.use_font_title))
                    .setMessage(getResources().getString(R.string.jump_launcher_gp))
                    .setPositiveButton(getResources().getString(android.R.string.ok),
                            new DialogBuilder.PositiveClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Opens the store page of a fixed launcher package.
                                    openMarket(FontActivity.this, "com.transsion.XOSLauncher");
                                }
                            })
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null);
            dialog.show();
        }
    }

    /**
     * Opens the store listing for a package, pinned to the store app. An empty package does
     * nothing, and any failure, such as the store app not being installed, is swallowed.
     */
    public void openMarket(Context context, String packageName) {
        try {
            if (!TextUtils.isEmpty(packageName)) {
                Uri uri = Uri.parse("market://details?id=" + packageName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage("com.android.vending");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            // 忽略异常
        }
    }


    private void noop() {
        // Do nothing
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Marks the button as "in use" and not clickable when this font's file name, or the sub file's
     * font name, contains the current font name. Otherwise it shows a clickable "use" button.
     */
    private void updateUseButton() {
        if (fontInfo != null && fontInfo.getFileName() != null
                && fontInfo.getFileName().contains(FontUtils.getCurrentFontName())) {
            if (useButton != null) {
                useButton.setClickable(false);
                useButton.setText(R.string.useing);
                useButton.setBackgroundResource(R.drawable.used_btn_bg);
            }
            if (deleteButton != null) {
                deleteButton.setVisibility(View.GONE);
            }
        } else {
            if (subFile != null && subFile.exists()) {
                String name = FontUtils.getFontFileName(subFile);
                if (name.contains(FontUtils.getCurrentFontName())) {
                    if (useButton != null) {
                        useButton.setClickable(false);
                        useButton.setText(R.string.useing);
                        useButton.setBackgroundResource(R.drawable.used_btn_bg);
                    }
                    if (deleteButton != null) {
                        deleteButton.setVisibility(View.GONE);
                    }
                } else {
                    if (useButton != null) {
                        useButton.setClickable(true);
                        useButton.setText(R.string.use);
                        useButton.setBackgroundResource(R.drawable.download_use_btn_bg);
                    }
                    if (deleteButton != null) {
                        deleteButton.setVisibility(View.GONE);
                    }
                }
            } else {
                if (useButton != null) {
                    useButton.setClickable(true);
                    useButton.setText(R.string.use);
                    useButton.setBackgroundResource(R.drawable.download_use_btn_bg);
                }
                if (deleteButton != null) {
                    if (fontInfo != null && fontInfo.getFile() != null
                            && fontInfo.getFile().getPath() != null
                            && fontInfo.getFile().getPath().contains("Fantasyfont/download/fonts/")) {
                        deleteButton.setVisibility(View.VISIBLE);
                    } else {
                        deleteButton.setVisibility(View.GONE);
                    }
                }
            }
        }
        if (deleteButton != null) {
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Has three outcomes. If the font file or the sub file exists, the use button is shown and the
     * download layout hidden, and updateUseButton sets the button's look. If neither exists, only
     * the download layout is shown.
     */
    private void updateButtonVisibility() {
        if (fontInfo != null && fontInfo.exists()) {
            if (useButton != null) {
                useButton.setVisibility(View.VISIBLE);
            }
            if (downloadLayout != null) {
                downloadLayout.setVisibility(View.GONE);
            }
            updateUseButton();
        } else {
            if (subFile != null && subFile.exists()) {
                if (useButton != null) {
                    useButton.setVisibility(View.VISIBLE);
                }
                if (deleteButton != null) {
                    deleteButton.setVisibility(View.GONE);
                }
                if (downloadLayout != null) {
                    downloadLayout.setVisibility(View.GONE);
                }
                updateUseButton();
            } else {
                if (useButton != null) {
                    useButton.setVisibility(View.GONE);
                }
                if (deleteButton != null) {
                    deleteButton.setVisibility(View.GONE);
                }
                if (downloadLayout != null) {
                    downloadLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Handles the downloader's two broadcasts. "downloadsuccess" checks the finished file and
     * keeps or removes it; "downloadchange" only advances the progress display.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.cymelia.fantasyfont.downloadsuccess".equals(intent.getAction())) {
                Log.i("FontActivity", "downloadsuccess");
                if (fontInfo == null || fontInfo.getFile() == null) {
                    return;
                }
                FontNameReader fontNameReader = new FontNameReader();
                Log.i("FontActivity", "file exit ? " + fontInfo.exists());
                // The download is logged before the file is validated.
                FontEventLogger.getInstance(MagicFontApp.getAppContext()).logFontDownload(fontInfo.getId());
                String filePath = fontInfo.getFile().getPath();
                // Files that FontUtils does not accept as fonts are skipped entirely, with no
                // deletion and no button refresh.
                if (FontUtils.isValidFontFile(filePath)) {
                    File file = new File(filePath);
                    try {
                        try {
                            fontNameReader.loadFromFile(file.getAbsolutePath());
                        } catch (IOException e) {
                            // A corrupt font keeps no name, so it is deleted below.
                            e.printStackTrace();
                        }
                        long actualSize = file.length();
                        // The file must be within 100 bytes of the listed size. With 204800
                        // expected, anything under 204700 bytes counts as truncated; with no listed
                        // size, only the name check applies.
                        long normalSize = fontInfo.getSize() != null ? Long.parseLong(fontInfo.getSize()) : 0;
                        Log.d("FontActivity", "getFontName:" + fontNameReader.getFontName());
                        Log.d("FontActivity", "getVersion:" + fontNameReader.getVersion());
                        Log.d("FontActivity", "actualSize:" + actualSize);
                        Log.d("FontActivity", "normalSize:" + normalSize);
                        // An unreadable or truncated font is deleted so it can be downloaded again
                        if (fontNameReader.getFontName() == null
                                || fontNameReader.getVersion() == null
                                || actualSize < normalSize - 100) {
                            file.delete();
                            // Also removes the manager's record for this path, so the next attempt
                            // starts from the beginning and does not resume.
                            FontInfo info = downloadManager.findInfoByPath(downloadInfo.getFontPath());
                            if (info != null) {
                                try {
                                    downloadManager.deleteDownload(info);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            updateButtonVisibility();
                            if (downloadLayoutCallback != null) {
                                // Puts the layout back in its download state, marked waiting, to
                                // match the deleted record.
                                downloadLayoutCallback.resetToDownload();
                                downloadLayoutCallback.markWaiting();
                            }
                            if (toast != null) {
                                toast.setMessage(getString(R.string.file_isnot_exsits)).show();
                            }
                        } else {
                            updateButtonVisibility();
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } else if ("com.cymelia.fantasyfont.downloadchange".equals(intent.getAction())) {
                Log.i("FontActivity", "downloadchange");
                if (downloadLayoutCallback != null) {
                    downloadLayoutCallback.updateProgress();
                }
            }
        }
    };

    /**
     * Shows the sub file in the sample text. If that file is missing, or fails to load, it is
     * downloaded first, provided a network connection exists.
     */
    private void loadTypefaceWithDownload() {
        if (fontInfo != null && fontInfo.getFileName() != null) {
            File file = fontInfo.getSubFile();

            if (file.exists()) {
                try {
                    if (wordTextLayout != null) {
                        wordTextLayout.setTypeface(Typeface.createFromFile(file));
                    }
                    return;
                } catch (Exception e) {
                    Log.e("FontActivity", e.toString());
                }
            }
            if (NetworkUtil.isNetworkConnected(this)) {
                // A separate record holding only the sub file, its URL and its size is passed to
                // CloudFont, so the download writes to the same sub file path.
                final CloudFontFile fontFile = new CloudFontFile();
                fontFile.setSubFile(file);
                if (fontInfo.getSubURL() != null) {
                    fontFile.setSubURL(fontInfo.getSubURL());
                }
                if (fontInfo.getSize() != null) {
                    fontFile.setSize(fontInfo.getSize());
                }
                CloudFont.downloadFont(fontFile, new DownloadCallback() {
                    @Override
                    public void onProgress(int publishId, long pos, long totalSize, int progress) {
                    }

                    @Override
                    public void onSuccess(int publishId) {
                        try {
                            if (wordTextLayout != null) {
                                wordTextLayout.setTypeface(Typeface.createFromFile(fontFile.getSubFile()));
                            }
                        } catch (Exception e) {
                            Log.e("FontActivity", e.toString());
                        }
                    }

                    @Override
                    public void onError(int publishId, int errorCode, String message) {
                    }
                });
            } else {
                // Without a network connection, only the check-network toast is shown.
                if (toast != null) {
                    toast.setMessage(getResources().getString(R.string.check_network)).show();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the platform's result to PermissionManager, the same manager that made the
        // request.
        PermissionManager.getInstance().handlePermissionResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onDownloadStart() {
        noop();
    }

    @Override
    public void onFinish() {
        // Posts to the main-thread handler so the typeface is set on the UI thread, then loads it
        // from the finished file if it exists.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (fontInfo != null && fontInfo.exists()) {
                    if (wordTextLayout != null) {
                        wordTextLayout.setTypeface(Typeface.createFromFile(fontInfo.getFile()));
                    }
                }
            }
        });
    }

    /**
     * ACTION_CLOSE_SYSTEM_DIALOGS is deprecated in the platform, hence the annotation.
     */
    @SuppressWarnings("deprecation")
    private void registerSystemReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(systemReceiver, filter);
    }

    private void unregisterSystemReceiver() {
        if (systemReceiver != null) {
            unregisterReceiver(systemReceiver);
        }
    }

    /**
     * Watches for closed system dialogs and locale changes. Either one can end the screen.
     */
    private final BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                String reason = intent.getStringExtra("reason");
                if (reason != null) {
                    Log.i("FontActivity", "reason:" + reason);
                    // For example, pressing recent apps and then home clears the flag and then
                    // sets it back, so the screen stays open. Pressing home on its own, with the
                    // flag set, closes the screen.
                    if (reason.equals("recentapps")) {
                        homekeyPressed = false;
                    }
                    // Closes the screen on a home key press unless the flag was cleared by the recent apps key
                    if (reason.equals("homekey")) {
                        if (!homekeyPressed) {
                            homekeyPressed = true;
                        } else {
                            // Closes the screen through the handler after 500 ms.
                            handler.sendEmptyMessageDelayed(MSG_FINISH, 500);
                        }
                    }
                }
            }
            // A locale change closes the screen at once.
            if (intent.getAction() != null && Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
                Log.i("FontActivity", "android.intent.action.LOCALE_CHANGED");
                finish();
            }
        }
    };

}
