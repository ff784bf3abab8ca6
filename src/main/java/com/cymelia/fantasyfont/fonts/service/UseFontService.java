/*
 * Applies a font file as the system default through a remote font manager service and confirms the
 * change. onStartCommand takes the path from the extras, hashes the file, binds if needed and
 * posts START_FONT 300 ms later. The main-looper handler then calls applyFont, which sends path
 * and hash and schedules FINISH_FONT polls. Each poll compares the manager's current hash with
 * currentFontHash and saves the path on a match. The connection callbacks set bound and
 * fontManager and may apply or check a font themselves; every step shares currentFontPath,
 * currentFontHash and retryCount on the main thread.
 */
package com.cymelia.fantasyfont.fonts.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.cymelia.fantasyfont.fonts.ui.ToastBuilder;
import com.cymelia.fantasyfont.fonts.util.Sha256Util;
import com.cymelia.fantasyfont.fonts.util.UserFontStore;
import com.transsion.os.typeface.IFontManagerService;

/**
 * Binds to the system font manager, sends a font path with its SHA-256 hash, then polls until the
 * font manager reports that hash as the system font, and saves the path.
 */
public class UseFontService extends Service {

    /**
     * Values of msg.what for the handler: this one triggers the delayed apply step, FINISH_FONT
     * the confirmation poll.
     */
    private static final int START_FONT = 1000;
    private static final int FINISH_FONT = 1001;
    /**
     * Null until onServiceConnected and again after a disconnect; applyFont and the FINISH_FONT
     * poll both do nothing while it is null.
     */
    private IFontManagerService fontManager;
    private ToastBuilder toast;

    /**
     * SHA-256 of the file at currentFontPath; the FINISH_FONT poll compares the manager's reported
     * hash with this value.
     */
    private String currentFontHash;
    /**
     * Target of the latest request; a new start command overwrites this and the hash, so an
     * unconfirmed earlier request is replaced.
     */
    private String currentFontPath;

    /**
     * Set only by the connection callbacks; onStartCommand calls bindService only while this is
     * false.
     */
    private boolean bound = false;
    /**
     * Reset to 0 by each successful setDefaultTypeface call; the post-increment test against 8
     * allows 8 re-posts, so at most 9 checks run, the last about 9 × 200 = 1800 ms after the call.
     */
    private int retryCount = 0;

    /*处理延迟信息*/
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_FONT:
                    // Runs 300 ms after the request so the binding started in the same call can
                    // connect first; if fontManager is still null, onServiceConnected applies it.
                    applyFont(currentFontPath, currentFontHash);
                    break;
                // With no manager, as after a disconnect, the poll ends without re-posting.
                case FINISH_FONT:
                    if (fontManager != null) {
                        String systemHash = fontManager.getCurrentDefaultTypefaceHashCode();
                        Log.d("useFont_P", " system fonthash : " + systemHash);

                        // A null hash counts as a mismatch; once the retries run out nothing is
                        // saved and no error is shown.
                        if (systemHash != null && systemHash.equals(currentFontHash)) {
                            UserFontStore.getInstance(UseFontService.this).saveUserFontPath(currentFontPath);
                        } else if (retryCount++ < 8) {
                            handler.sendEmptyMessageDelayed(FINISH_FONT, 200);
                        }
                    }
                    break;
            }
        }
    };
    private final FontServiceConnection connection = new FontServiceConnection();

    @Override
    public void onCreate() {
        super.onCreate();
        toast = new ToastBuilder(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Only this action with a non-null extras bundle applies a font; checking the extras first
        // keeps getExtras().getString from running on null.
        if ("con.transsion.magicfont.USE_FONT_NEW_OS".equals(action) && intent.getExtras() != null) {
            currentFontPath = intent.getExtras().getString("use_font");
            // The hash is computed here, on the main thread, before binding or applying.
            currentFontHash = Sha256Util.computeFileSha256(currentFontPath);
            if (!bound) {
                ComponentName componentName = new ComponentName("com.transsion.os.typeface", "com.transsion.os.typeface.FontManagerService");
                Intent fontServiceIntent = new Intent();
                fontServiceIntent.setComponent(componentName);
                bindService(fontServiceIntent, connection, Context.BIND_AUTO_CREATE);
            }
            // Posted even when already bound, so every request waits 300 ms before applyFont runs.
            handler.sendEmptyMessageDelayed(START_FONT, 300);
        } else if ("con.transsion.magicfont.BIND_OS".equals(action)) {
            if (!bound) {
                ComponentName componentName = new ComponentName("com.transsion.os.typeface", "com.transsion.os.typeface.FontManagerService");
                Intent fontServiceIntent = new Intent();
                fontServiceIntent.setComponent(componentName);
                bindService(fontServiceIntent, connection, Context.BIND_AUTO_CREATE);
            }
        }
        // A killed service is not restarted with a null intent; a font request is only handled
        // while the service is alive.
        return START_NOT_STICKY;
    }

    /**
     * Does nothing while fontManager is null, leaving the request to onServiceConnected. Each
     * catch only logs, and only IllegalStateException also shows a toast; no catch reschedules, so
     * a failed call is not retried.
     */
    private void applyFont(String fontPath, String fontHash) {
        if (fontManager != null)
            try {
                // FINISH_FONT compares against this field, so it must hold the hash just sent
                // before the poll starts.
                currentFontHash = fontHash;
                fontManager.setDefaultTypeface(fontPath, fontHash);
                // Reset before the first poll so each successful call gets the full retry count.
                retryCount = 0;
                handler.sendEmptyMessageDelayed(FINISH_FONT, 200);
            } catch (SecurityException e) {
                Log.e("useFont_P", " Error packages , BAD KEYSTORE AND PKGNAME");
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                Log.e("useFont_P", " Error font , BAD hashCode for font : " + fontPath);
                e.printStackTrace();
            } catch (RemoteException e) {
                Log.w("useFont_P", " remote exception , need try again");
                e.printStackTrace();
            } catch (IllegalStateException e) {
                Log.w("useFont_P", " IllegalStateException  , need try later");
                toast.setMessage("Font Service is busy , please try again later!").show();
                e.printStackTrace();
            }
    }

    @Override
    public void onDestroy() {
        try {
            unbindService(connection);
        } catch (IllegalArgumentException e) {
            // Started with no bind: an unknown action, or the font action without extras.
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means binding to this service yields no interface; it is driven only
        // through start commands.
        return null;
    }

    /**
     * Receives the font manager's binder and keeps bound and fontManager in step with the
     * connection.
     */
    class FontServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("useFont_P", "has Connected font manager service");
            bound = true;
            // asInterface wraps the raw binder in the generated interface proxy used by applyFont
            // and the poll.
            fontManager = IFontManagerService.Stub.asInterface(service);
            String path = UserFontStore.getExistingInstance().getUserFontPath();
            // A request whose START_FONT ran before this connection is applied now. Otherwise, with
            // no stored font or the default Roboto, and no request waiting, the system Roboto
            // file becomes current and only the FINISH_FONT check runs, without calling
            // setDefaultTypeface.
            if (currentFontPath != null && !handler.hasMessages(START_FONT)) {
                applyFont(currentFontPath, currentFontHash);
            } else if ((TextUtils.isEmpty(path) || "Roboto-Regular.ttf".equals(path)) && !handler.hasMessages(START_FONT)) {
                currentFontPath = "/system/fonts/Roboto-Regular.ttf";
                currentFontHash = Sha256Util.computeFileSha256(currentFontPath);
                handler.sendEmptyMessageDelayed(FINISH_FONT, 200);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("useFont_P", "has UnConnected font manager service");

            // After this, applyFont and the poll do nothing and the next start command binds
            // again.
            bound = false;
            fontManager = null;
        }
    }
}
