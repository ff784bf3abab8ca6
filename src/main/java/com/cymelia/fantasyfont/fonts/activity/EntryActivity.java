/*
 * Abstract base for font-list screens. It reads the "frompack" extra, listens app-wide for font
 * download and apply success, locale changes and system-dialog closes, then checks storage
 * permissions. With both permissions it shows the main layout and a progress bar and calls
 * loadFonts a second later. Without them it shows a splash and asks. A denial either offers the
 * app's settings page, checked again in onActivityResult with request code 0, or finishes.
 * Subclasses supply setupViews, loadFonts and onFontChanged, and in every path setupViews runs
 * before loadFonts.
 */
package com.cymelia.fantasyfont.fonts.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cymelia.fantasyfont.R;
import com.cymelia.fantasyfont.fonts.f.PermissionCallback;
import com.cymelia.fantasyfont.fonts.f.PermissionManager;
import com.cymelia.fantasyfont.fonts.ui.ToastBuilder;

public abstract class EntryActivity extends BaseActivity {
    /**
     * Built in onCreate before checkPermissions, so the permission callbacks can show toasts
     * through it.
     */
    ToastBuilder notifier;
    View titleView;
    ImageButton backButton;
    ImageView dragdownView;
    ImageButton deleteButton;
    View progressContainer;
    RecyclerView fontList;
    /**
     * Package that started this screen, from the "frompack" extra. It is null when the extra is
     * absent.
     */
    protected String fromPack;
    /**
     * Decides whether a home-key close-dialogs broadcast finishes the activity. It starts true in
     * onCreate and a "recentapps" reason clears it. A "homekey" reason finishes when it is true
     * and only sets it back to true when it is false. Example: open recents, then press home, and
     * the activity stays; press home again, and it closes.
     */
    private boolean homePressed = false;
    /**
     * Reset to false on every resume.
     */
    boolean resultPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromPack = getIntent().getStringExtra("frompack");
        // Set true so the first home-key press after creation closes the activity.
        homePressed = true;
        notifier = new ToastBuilder(EntryActivity.this);
        IntentFilter intentFilter = new IntentFilter("com.cymelia.fantasyfont.downloadsuccess");
        intentFilter.addAction("com.cymelia.fantasyfont.usefont_success");
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Registered once, on the application context, which outlives the activity. onDestroy
        // unregisters it from the same context.
        getApplicationContext().registerReceiver(systemReceiver, intentFilter);
        // Runs last, after notifier and the receiver exist, because its callbacks use both.
        checkPermissions();
    }


    @Override
    protected void onResume() {
        super.onResume();
        resultPending = false;
        Log.i("EntryActivity", "EntryActivity onResume");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (systemReceiver != null) {
            getApplicationContext().unregisterReceiver(systemReceiver);
        }
        // Drops this activity's references to its views once it is destroyed.
        if (backButton != null) {
            backButton = null;
        }
        if (dragdownView != null) {
            dragdownView = null;
        }
        if (deleteButton != null) {
            deleteButton = null;
        }
        if (titleView != null) {
            titleView = null;
        }
        if (fontList != null) {
            fontList = null;
        }

    }

    /**
     * setContentView must come before setupViews so subclasses find views in the new layout. The
     * progress bar is shown before fonts load.
     */
    private void showMainLayout() {
        setContentView(R.layout.activity_base);
        setupViews();
        showProgressBar();
    }

    private void showProgressBar() {
        // The layout may lack either view, so each is null-checked before use.
        progressContainer = findViewById(R.id.progressbar_view);
        ProgressBar progressBar = findViewById(R.id.show_progressbar);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (progressContainer != null) {
            progressContainer.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Checks the storage permissions, asks the user for them if missing, and then shows the main layout.
     */
    private void checkPermissions() {
        PermissionManager permissionManager = PermissionManager.getInstance();
        // PermissionManager is a shared instance. It is initialised with the application context
        // before hasPermission is queried.
        permissionManager.init(getApplicationContext());

        if (permissionManager.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                permissionManager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showMainLayout();
            // Load the fonts on the UI thread after a one-second delay
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Sleeping on a worker thread keeps the UI thread free. loadFonts is
                        // posted back with runOnUiThread because it runs on the UI thread. An
                        // interrupt during the sleep skips loadFonts entirely.
                        sleep(1000);
                        runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        loadFonts();
                                    }
                                }
                        );
                    } catch (InterruptedException e) { e.printStackTrace(); }
                }
            }.start();
        } else {
            // The splash stays up while the system permission dialog is pending.
            setContentView(R.layout.splash_screen_layout);
            // onRequestPermissionsResult below forwards the system's answer to
            // PermissionManager.handlePermissionResult.
            permissionManager.requestPermissions(
                    EntryActivity.this,
                    new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    new PermissionCallback() {
                        @Override
                        public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
                            // Stays true only if no entry in grantResults is denied; an empty
                            // grantResults (an interrupted request) leaves it false. The first
                            // denial shows the dialog or finishes, then breaks out of the loop.
                            boolean permissionsGranted = grantResults.length > 0;

                            for (int i = 0; i < grantResults.length; i++) {
                                if (PackageManager.PERMISSION_DENIED == grantResults[i]) {
                                    permissionsGranted = false;

                                    // Without a rationale to show, offer to open the app's settings page
                                    if (!ActivityCompat.shouldShowRequestPermissionRationale(EntryActivity.this,
                                            permissions[i])) {
                                        // Inflated without a parent because it becomes the dialog
                                        // window's whole content below.
                                        View customNotificationView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_material_dialog, null);
                                        ((TextView) customNotificationView.findViewById(R.id.message)).setText(getString(R.string.permissions));
                                        customNotificationView.findViewById(R.id.title).setVisibility(View.GONE);
                                        Button negBtn = customNotificationView.findViewById(R.id.btn_n);
                                        negBtn.setText(getString(R.string.permissions_cancel));
                                        negBtn.setAllCaps(false);
                                        negBtn.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
                                        Button posBtn = customNotificationView.findViewById(R.id.btn_p);
                                        posBtn.setText(getString(R.string.permissions_ok));
                                        posBtn.setAllCaps(false);
                                        posBtn.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
                                        final AlertDialog dialog = new AlertDialog.Builder(EntryActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert).create();
                                        if (dialog != null) {
                                            // Not cancelable, so the user must choose a button:
                                            // settings, or leave the screen.
                                            dialog.setCancelable(false);
                                            dialog.show();
                                            // Set after show(), because showing the dialog
                                            // installs its default content. Setting the view
                                            // earlier would have it replaced.
                                            dialog.getWindow().setContentView(customNotificationView);

                                            dialog.getWindow().findViewById(R.id.btn_p).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                                                    intent.setData(uri);
                                                    // Request code 0 is the value onActivityResult
                                                    // checks to re-test the permissions when the user
                                                    // returns from settings.
                                                    EntryActivity.this.startActivityForResult(intent, 0);
                                                    dialog.dismiss();
                                                }
                                            });
                                            dialog.getWindow().findViewById(R.id.btn_n).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog.dismiss();
                                                    finish();
                                                }
                                            });
                                        }
                                    } else {
                                        if (notifier != null) {
                                            notifier.setMessage(getResources().getString(R.string.authorize_sd_card_access))
                                                    .show();
                                        }
                                        // When a rationale could still be shown, the user only
                                        // gets a toast and the screen closes, without being asked
                                        // again here.
                                        finish();
                                    }
                                    break;
                                }
                            }
                            // The granted path loads fonts at once, with no one-second delay as in
                            // the already-granted path.
                            if (permissionsGranted) {
                                showMainLayout();
                                loadFonts();
                            }
                        }
                    }
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionManager.getInstance().handlePermissionResult(this, requestCode, permissions,
                grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings page reports nothing about permissions, so both are queried again. If
        // either is still missing, the user is told and the screen closes.
        if (requestCode == 0) {
            if (PermissionManager.getInstance().hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                    PermissionManager.getInstance().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMainLayout();
                loadFonts();
            } else {
                if (notifier != null) {
                    notifier.setMessage(getResources().getString(R.string.authorize_sd_card_access))
                            .show();
                }
                finish();
            }
        }
    }

    /**
     * Registered on the application context in onCreate and removed in onDestroy.
     */
    private final BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if ("com.cymelia.fantasyfont.downloadsuccess".equals(intent.getAction())
                        || "com.cymelia.fantasyfont.usefont_success".equals(intent.getAction())) {
                    // Download success and apply success are handled the same way: the subclass
                    // refreshes through onFontChanged.
                    onFontChanged();
                } else if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
                    Log.i("EntryActivity", intent.getAction());
                    // A locale change finishes the screen.
                    finish();
                } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent
                        .getAction())) {
                    Log.i("EntryActivity",
                            "android.intent.action.ACTION_CLOSE_SYSTEM_DIALOGS");
                    // The "reason" extra tells what closed the system dialogs. Only "recentapps"
                    // and "homekey" change behaviour, and a missing reason is ignored.
                    String reason = intent.getStringExtra("reason");
                    if (reason != null) {
                        Log.i("EntryActivity", "reason:" + reason);
                        if (reason.equals("recentapps")) {
                            homePressed = false;
                        }
                        if (reason.equals("homekey")) {
                            if (!homePressed) {
                                homePressed = true;
                            } else {
                                // Close the activity half a second after the home key press
                                Handler handler = new Handler();
                                // The Handler is created on the thread running onReceive. For a
                                // receiver registered without a handler, that is the main thread,
                                // so finish runs there.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, 500);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Called after setupViews, either a second after creation or right after permission is
     * granted.
     */
    protected abstract void loadFonts();
    protected abstract void setupViews();
    /**
     * Called whenever a font download or font apply success broadcast arrives.
     */
    protected abstract void onFontChanged();

}
