/*
 * Application base class that initializes libraries on the main thread, then uses a background
 * thread to resolve the channel, set up the cloud font client, save the channel to preferences and
 * start two FileWatchers. Both watchers report to one listener, which kills this package's
 * background processes when a delete event arrives. getAppContext returns the instance stored in
 * onCreate, and null before that.
 */
package com.cymelia.fantasyfont.fonts.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.FileObserver;
import android.support.multidex.MultiDex;

import com.cymelia.fantasyfont.cloudfont.CloudFont;
import com.cymelia.fantasyfont.fonts.observer.FileEventListener;
import com.cymelia.fantasyfont.fonts.observer.FileWatcher;
import com.cymelia.fantasyfont.fonts.storage.StoragePaths;
import com.cymelia.fantasyfont.fonts.util.SharedPrefsUtil;
import com.fgl.enhance.Enhance;
import com.fgl.enhance.injection.tools.Inject;
import com.fgl.enhance.injection.tools.InjectionMethod;
import com.fgl.enhance.injection.tools.InjectionUtils;
import com.fgl.enhance.injection.tools.InsertionLocation;
import com.fgl.enhance.injection.tools.TargetClass;

import org.xutils.x;

public class FontsApplication extends Application {
    private static Context appContext;
    /**
     * Assigned in the instance initializer below; like systemFontObserver it watches only
     * FileObserver.DELETE.
     */
    private final FileWatcher fontDirObserver;
    private final FileWatcher systemFontObserver = new FileWatcher(StoragePaths.cloudFontDir,
            FileObserver.DELETE, false);
    private ChannelManager channelManager = null;

    private ActivityManager activityManager;
    private final FileEventListener observerListener = new FileEventListener() {

        @Override
        public void onFileEvent(int event, String path) {
            switch (event) {
                // DELETE and DELETE_SELF both reach the kill call; other events do nothing.
                case FileObserver.DELETE:
                case FileObserver.DELETE_SELF:
                    killBackgroundApps();
                default:
                    break;
            }

        }
    };

    {
        fontDirObserver = new FileWatcher(StoragePaths.fantasyFontDir,
                FileObserver.DELETE, false);
    }

    @Override
    @Inject(targetClass = TargetClass.APPLICATION, method = InjectionMethod
            .INSERT_OR_APPEND, insertion = InsertionLocation.AFTER_SUPER)
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        InjectionUtils.START_INJECTION();
        // MultiDex.install reads the base context, so it must run after super.attachBaseContext.
        MultiDex.install(this);
        InjectionUtils.END_INJECTION();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Enhance.onStartApplication(this);
        FontsApplication.appContext = this;
        x.Ext.init(this);
        // Channel lookup, cloud font setup and file watching run off the main thread, so onCreate
        // can return before they finish, and no delete events are seen until this thread starts
        // the watchers.
        new Thread() {
            public void run() {
                channelManager = ChannelManager.getInstance(FontsApplication.this);
                CloudFont.initialize(FontsApplication.this.getApplicationContext(), "YOUR_APP_KEY");
                CloudFont.setChannel(channelManager.getChannel());
                if (channelManager.getChannel() != null && channelManager.getChannel().length() > 0) {
                    // Saving the channel means later getChannel calls read it from preferences
                    // rather than from the manifest.
                    SharedPrefsUtil.putString(
                            getApplicationContext(),
                            "CHANNEL", channelManager.getChannel());
                }
                fontDirObserver.setListener(observerListener);
                fontDirObserver.startWatching();
                systemFontObserver.setListener(observerListener);
                systemFontObserver.startWatching();
            }
        }.start();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        fontDirObserver.stopWatching();
        systemFontObserver.stopWatching();
    }

    /**
     * The ActivityManager is fetched once and cached; the kill targets this app's own package
     * name.
     */
    private void killBackgroundApps() {
        if (activityManager == null) {
            activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        }
        activityManager.killBackgroundProcesses(getPackageName());
    }

    public static Context getAppContext() {
        return FontsApplication.appContext;
    }

    /**
     * The region sent with font requests: the device's language.
     */
    public static String getRegion() {
        return ChannelManager.getLanguage();
    }
}
