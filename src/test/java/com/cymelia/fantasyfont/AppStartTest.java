/*
 * Robolectric tests of what MagicFontApp does at start: the channel read from the manifest and
 * saved to preferences, the notification channel named after it, ChannelManager reading a changed
 * saved channel, and the return-visit user properties chosen from the saved last-launch time.
 * Outcomes are awaited with TestHost.idleUntil on preferences or on the analytics log, since the
 * start-up work isn't finished when the application object is handed to the test.
 */
package com.cymelia.fantasyfont;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.cymelia.fantasyfont.fonts.application.ChannelManager;
import com.cymelia.fantasyfont.fonts.application.MagicFontApp;
import com.cymelia.fantasyfont.fonts.util.DeviceInfo;
import com.cymelia.fantasyfont.fonts.util.SharedPrefsUtil;
import com.cymelia.fantasyfont.fonts.util.UserFontStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsWithTheManifestChannelThenTheSavedOne() throws Exception {
        final MagicFontApp app = (MagicFontApp) RuntimeEnvironment.getApplication();
        // Waits until the start has saved the channel and set up UserFontStore, both needed before
        // the checks.
        TestHost.idleUntil(() -> "googleplay".equals(SharedPrefsUtil.getString(app, "CHANNEL"))
                && UserFontStore.getExistingInstance() != null, 5000);
        // The notification channel with id auto_use must carry the saved channel value as its
        // name.
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("auto_use");
        assertEquals("googleplay", channel.getName());

        SharedPrefsUtil.putString(app, "CHANNEL", "partner");
        // The overwritten preference must win, so ChannelManager reads the saved value rather than
        // the manifest one.
        assertEquals("partner", ChannelManager.getInstance(app).getChannel());
        assertNotNull(MagicFontApp.getAppContext());
        // The channel user property set at start must appear in the log under the analytics tag.
        TestHost.idleUntil(() -> ShadowLog.getLogsForTag("FirebaseAnalytics").toString()
                .contains("setUserProperty TRChannel=GP"), 5000);
    }

    @Test
    public void aReturnWithinADayOrWithinSevenDaysSetsItsUserProperty() throws Exception {
        final MagicFontApp app = (MagicFontApp) RuntimeEnvironment.getApplication();
        // Waits for the first start to save a launch time, so it can't overwrite the value planted
        // below.
        TestHost.idleUntil(() -> DeviceInfo.loadSavedTime() != 0, 5000);
        // Two days ago: 2 × 86400 × 1000 ms = 172,800,000 ms, between one and seven days, so the
        // next start logs the seven-day property.
        SharedPrefsUtil.putLong(app, "sp_currentTimeMillis", System.currentTimeMillis() - 2 * 86400 * 1000L);
        launch(app);
        TestHost.idleUntil(() -> ShadowLog.getLogsForTag("FirebaseAnalytics").toString()
                .contains("TRReturn7=seven days return"), 5000);
        // One hour ago, 3,600,000 ms, falls within a day, so the following start logs the one-day
        // property.
        SharedPrefsUtil.putLong(app, "sp_currentTimeMillis", System.currentTimeMillis() - 3600 * 1000L);
        launch(app);
        TestHost.idleUntil(() -> ShadowLog.getLogsForTag("FirebaseAnalytics").toString()
                .contains("TRReturn1=one day return"), 5000);
    }

    /** The app as the system starts it on the next launch. */
    private static void launch(MagicFontApp app) {
        // A new instance over the same base context, so it sees the preferences written above.
        MagicFontApp next = new MagicFontApp();
        // attachBaseContext is protected, hence the reflective call before onCreate.
        ReflectionHelpers.callInstanceMethod(next, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
        next.onCreate();
    }
}
