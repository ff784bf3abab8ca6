package com.cymelia.fantasyfont.fonts.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cymelia.fantasyfont.R;
import com.cymelia.fantasyfont.TestHost;
import com.cymelia.fantasyfont.cloudfont.CloudFontFile;
import com.cymelia.fantasyfont.fonts.e.DownloadManager;
import com.cymelia.fantasyfont.fonts.e.DownloadState;
import com.cymelia.fantasyfont.fonts.e.FontInfo;
import com.cymelia.fantasyfont.fonts.util.UserFontStore;

import fontserver.FontServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.xutils.DbManager;
import org.xutils.x;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FontActivityTest {
    private FontServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestHost.server();
        TestHost.device();
        app = RuntimeEnvironment.getApplication();
        // Each test starts with no font downloaded and no download record.
        for (CloudFontFile font : TestHost.serverFonts()) {
            font.getFile().delete();
        }
        DownloadManager.getInstance();
        x.getDb(new DbManager.DaoConfig().setDbName("magicfons").setDbVersion(3)).delete(FontInfo.class);
    }

    /** Opens the detail screen the way the online list does. */
    private FontActivity open(CloudFontFile font) {
        Bundle extras = new Bundle();
        extras.putString("frompack", "com.example.launcher");
        extras.putSerializable("tag", font);
        extras.putInt("ColorId", -1);
        extras.putInt("view_position", 1);
        extras.putInt("local_type", 1);
        return Robolectric.buildActivity(FontActivity.class, new Intent(app, FontActivity.class).putExtras(extras))
                .setup().get();
    }

    private static String text(FontActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static FontInfo record(CloudFontFile font) {
        return DownloadManager.getInstance().findInfoByPath(font.getFile().getAbsolutePath());
    }

    @Test
    public void showsTheFontThenDownloadsItAndOffersUse() throws Exception {
        final CloudFontFile font = TestHost.serverFont("DejaVuSansMono.ttf");
        final FontActivity activity = open(font);
        assertEquals("DejaVu Sans Mono", text(activity, R.id.chuanyin_font_title));
        assertEquals("Size: 0.33MB", text(activity, R.id.size));
        assertEquals("Version: v" + font.getVersion(), text(activity, R.id.version));
        TestHost.idleUntil(() -> font.getSubFile().exists(), 10000);

        TestHost.click(activity.findViewById(R.id.download));
        TestHost.idleUntil(() -> record(font) != null && record(font).getState() == DownloadState.FINISHED
                && activity.findViewById(R.id.use).getVisibility() == View.VISIBLE, 20000);
        assertEquals(new File("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf").length(), font.getFile().length());
        assertEquals(View.GONE, activity.findViewById(R.id.download_layout).getVisibility());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").toString().contains("logEvent FontDownload"));
        TestHost.idleUntil(() -> server.getReports().size() == 1, 10000);
        String report = server.getReports().get(0);
        assertTrue(report, report.contains("\"fontName\":\"DejaVu Sans Mono\"") && report.contains("\"isDownload\":\"1\""));
    }

    @Test
    public void aDownloadShorterThanListedIsDeletedAndTheControlReset() throws Exception {
        final CloudFontFile font = TestHost.serverFont("DejaVuSerif.ttf");
        font.setSize(String.valueOf(new File("/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf").length() + 4096));
        final FontActivity activity = open(font);
        TestHost.click(activity.findViewById(R.id.download));
        TestHost.idleUntil(() -> app.getString(R.string.file_isnot_exsits).equals(TestHost.lastToast()), 20000);
        assertFalse(font.getFile().exists());
        assertNull(record(font));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_layout).getVisibility());
        assertEquals(app.getString(R.string.download), ((Button) activity.findViewById(R.id.download)).getText().toString());
    }

    @Test
    public void useSendsTheApplyIntentToTheCallerAndSavesThePath() throws Exception {
        CloudFontFile font = TestHost.serverFont("DejaVuSans.ttf");
        File file = TestHost.install(font);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("fontprotocol");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new android.content.ComponentName("com.example.launcher", "com.example.launcher.Apply"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(
                new android.content.ComponentName("com.example.launcher", "com.example.launcher.Apply"), filter);
        FontActivity activity = open(font);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.use).getVisibility());

        activity.findViewById(R.id.use).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_p).performClick();
        TestHost.idleUntil(() -> true, 0);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("fontprotocol://font_apply_activity?fontPath=" + file.getAbsolutePath(), sent.getDataString());
        assertEquals("com.example.launcher", sent.getPackage());
        assertEquals(file.getAbsolutePath(), UserFontStore.getExistingInstance().getUserFontPath());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").toString().contains("logEvent FontApply"));
    }

    @Test
    public void withNoAppToApplyTheFontUseOffersTheMarket() throws Exception {
        CloudFontFile font = TestHost.serverFont("DejaVuSans.ttf");
        TestHost.install(font);
        FontActivity activity = open(font);
        activity.findViewById(R.id.use).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_p).performClick();
        TestHost.idleUntil(() -> true, 0);

        assertEquals(app.getString(R.string.jump_launcher_gp),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_p).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.transsion.XOSLauncher", market.getDataString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void downloadIsRefusedOfflineAndWithLowStorage() throws Exception {
        CloudFontFile font = TestHost.serverFont("DejaVuSerif.ttf");
        FontActivity activity = open(font);
        TestHost.setNetwork(ConnectivityManager.TYPE_WIFI, false);
        TestHost.click(activity.findViewById(R.id.download));
        assertEquals(app.getString(R.string.no_network_massage), TestHost.lastToast());

        TestHost.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100, 100);
        TestHost.click(activity.findViewById(R.id.download));
        assertEquals(app.getString(R.string.toast_sdcard_insufficient_space), TestHost.lastToast());
        TestHost.idleUntil(() -> true, 0);
        assertNull(record(font));
    }

    @Test
    public void aStoppedDownloadShowsItsProgressAndResumesFromThePauseButton() throws Exception {
        final CloudFontFile font = TestHost.serverFont("DejaVuSerif.ttf");
        DownloadManager.getInstance();
        FontInfo stopped = new FontInfo();
        stopped.setFontName(font.getName());
        stopped.setFileName(font.getFileName());
        stopped.setFontUrl(font.getURL());
        stopped.setFontPath(font.getFile().getAbsolutePath());
        stopped.setLocale(font.getLocale());
        stopped.setAutoResume(true);
        stopped.setState(DownloadState.STOPPED);
        stopped.setProgress(40);
        x.getDb(new DbManager.DaoConfig().setDbName("magicfons").setDbVersion(3)).saveBindingId(stopped);

        final FontActivity activity = open(font);
        View pause = activity.findViewById(R.id.pause);
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertTrue(pause.isSelected());
        assertEquals("40%", ((Button) activity.findViewById(R.id.download_button)).getText().toString());

        TestHost.click(pause);
        TestHost.idleUntil(() -> record(font).getState() == DownloadState.FINISHED, 20000);
        assertEquals(new File("/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf").length(), font.getFile().length());
    }
}
