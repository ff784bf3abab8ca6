/*
 * Adds startup work to the base application. After the base onCreate, a pooled thread loads the
 * saved user fonts and sets analytics user properties, while the main thread creates the
 * "auto_use" notification channel on Android O and later.
 */
package com.cymelia.fantasyfont.fonts.application;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.cymelia.fantasyfont.fonts.util.DeviceInfo;
import com.cymelia.fantasyfont.fonts.util.UserFontStore;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.Executors;

public class MagicFontApp extends FontsApplication {

    private boolean initialized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        /* initialize font saved */
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                UserFontStore.getInstance(MagicFontApp.this);
                setAnalyticsProperties();
            }
        });

        /* Create auto_use channel */
        createAutoChannel();
    }

    /**
     * Tags analytics with the device model, the network type and a return bucket measured from the
     * saved time, which every branch overwrites with the current time. For example, a 3-day gap
     * (259,200,000 ms) is over 86,400,000 but not over 604,800,000, so TRReturn7 is set.
     */
    private void setAnalyticsProperties() {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setUserProperty("TRModel", DeviceInfo.getDeviceModel());
        firebaseAnalytics.setUserProperty("TRChannel","GP");
        firebaseAnalytics.setUserProperty("TRNetwork", DeviceInfo.getNetworkType(this));

        if ((System.currentTimeMillis() - DeviceInfo.loadSavedTime() <= 86400 * 1000L)) {
            DeviceInfo.saveCurrentTime();
            firebaseAnalytics.setUserProperty("TRReturn1", "one day return");
        } else if ((System.currentTimeMillis() - DeviceInfo.loadSavedTime() <= 604800 * 1000L)) {
            DeviceInfo.saveCurrentTime();
            firebaseAnalytics.setUserProperty("TRReturn7", "seven days return");
        } else {
            DeviceInfo.saveCurrentTime();
        }

    }

    /**
     * This may run before the base class's background thread has created ChannelManager;
     * getInstance's locking still gives both callers the same instance.
     */
    private void createAutoChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The user-visible channel name is the distribution channel string. Recreating an
            // existing id updates only its name.
            createNotificationChannel("auto_use", ChannelManager.getInstance(this).getChannel(), NotificationManager.IMPORTANCE_DEFAULT);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String id, String channelName, int importance) {
        // NotificationChannel needs API 26, which the SDK check in createAutoChannel guarantees.
        NotificationChannel channel = new NotificationChannel(id, channelName, importance);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }
}
