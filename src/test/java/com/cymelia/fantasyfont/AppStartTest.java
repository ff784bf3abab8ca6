package com.cymelia.fantasyfont;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.cymelia.fantasyfont.fonts.application.ChannelManager;
import com.cymelia.fantasyfont.fonts.application.MagicFontApp;
import com.cymelia.fantasyfont.fonts.util.SharedPrefsUtil;
import com.cymelia.fantasyfont.fonts.util.UserFontStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsWithTheManifestChannelThenTheSavedOne() throws Exception {
        final MagicFontApp app = (MagicFontApp) RuntimeEnvironment.getApplication();
        TestHost.idleUntil(() -> "googleplay".equals(SharedPrefsUtil.getString(app, "CHANNEL"))
                && UserFontStore.getExistingInstance() != null, 5000);
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("auto_use");
        assertEquals("googleplay", channel.getName());

        SharedPrefsUtil.putString(app, "CHANNEL", "partner");
        assertEquals("partner", ChannelManager.getInstance(app).getChannel());
        assertNotNull(MagicFontApp.getAppContext());
        TestHost.idleUntil(() -> ShadowLog.getLogsForTag("FirebaseAnalytics").toString()
                .contains("setUserProperty TRChannel=GP"), 5000);
    }
}
