/*
 * Shows an alert with no layout of its own. The message text is found by resource name at run
 * time. Confirming or dismissing the alert both lead to restartApp. This class extends Activity
 * directly, so it repeats the Enhance lifecycle, intent and broadcast forwarding itself. Several
 * hooks notify Enhance before super here where BaseActivity does so after.
 */
package com.cymelia.fantasyfont.fonts.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.cymelia.fantasyfont.fonts.util.ResourceUtil;
import com.fgl.enhance.Enhance;
import com.fgl.enhance.injection.tools.Inject;
import com.fgl.enhance.injection.tools.InjectionMethod;
import com.fgl.enhance.injection.tools.InjectionUtils;
import com.fgl.enhance.injection.tools.InsertionLocation;

/**
 * Shows an error dialog; once it is confirmed or dismissed, the user is sent to the home screen and the process exits.
 */
public class DialogActivity extends Activity implements DialogInterface.OnDismissListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Enhance.onActivityCreate(this, savedInstanceState);

        new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(ResourceUtil.getStringIdByName(this, "channel_error"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // restartApp ends the process inside this click handler, before the
                        // dialog's own dismissal could call onDismiss.
                        restartApp();
                    }
                })
                .setOnDismissListener(this)
                .create()
                .show();
    }

    /**
     * Opens the home screen and ends the process.
     */
    private void restartApp() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is needed because the home screen belongs to another task. This startActivity
        // goes through the override below, so Enhance.interceptIntent can claim the intent. The
        // process exits either way.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        // System.exit runs right after the home request is sent. No later lifecycle callbacks of
        // this activity run, including onDestroy.
        System.exit(0);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dialog is cancelable by default, so back or an outside touch also dismisses it and
        // ends the process here.
        restartApp();
    }

    @Override
    @Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND) protected void onResume() { super.onResume();
        InjectionUtils.START_INJECTION();
        Enhance.onActivityResume(this);
        InjectionUtils.END_INJECTION(); }

    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND) public void startActivity(Intent intent) { InjectionUtils.START_INJECTION();
        if (Enhance.interceptIntent(this, intent))
        { return; }
        InjectionUtils.END_INJECTION();
        super.startActivity(intent); }

    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND) public void sendBroadcast(Intent intent) { InjectionUtils.START_INJECTION();
        if (intent.getAction().equals("com.fgl.INVOKE"))
        { Enhance.emulateBroadcastReceive(this, intent); return; }
        InjectionUtils.END_INJECTION();
        super.sendBroadcast(intent); }

    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND) protected void onDestroy() { InjectionUtils.START_INJECTION();
        Enhance.onActivityDestroy(this);
        InjectionUtils.END_INJECTION();
        super.onDestroy(); }

    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND) public void onBackPressed() { InjectionUtils.START_INJECTION();
        Enhance.onActivityBackPressed(this);
        InjectionUtils.END_INJECTION();
        super.onBackPressed(); }

    @Override
    @Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND) protected void onStart() { super.onStart();
        InjectionUtils.START_INJECTION();
        Enhance.onActivityStart(this);
        InjectionUtils.END_INJECTION(); }

    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND) protected void onPause() { InjectionUtils.START_INJECTION();
        Enhance.onActivityPause(this);
        InjectionUtils.END_INJECTION();
        super.onPause(); }

    @Override
    @Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND) protected void onStop() { super.onStop();
        InjectionUtils.START_INJECTION();
        Enhance.onActivityStop(this);
        InjectionUtils.END_INJECTION(); }

    @Override
    @Inject(insertion = InsertionLocation.BEFORE_SUPER, method = InjectionMethod.INSERT_OR_APPEND) public void onActivityResult(int requestCode, int resultCode, Intent data) { InjectionUtils.START_INJECTION();
        Enhance.onActivityResult(this, requestCode, resultCode, data);
        InjectionUtils.END_INJECTION();
        super.onActivityResult(requestCode, resultCode, data); }
}
