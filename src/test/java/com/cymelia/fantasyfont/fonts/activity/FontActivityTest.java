/*
 * Drives FontActivity against the running font server through the whole life of a font: showing
 * the details, downloading, checking the finished file, applying it through the caller app, and
 * resuming a stopped download. setUp deletes every listed font file and all FontInfo rows in the
 * "magicfons" database, so each test starts from nothing. Tests either click through real
 * downloads and wait on the main looper with TestHost.idleUntil, or place files and rows directly
 * to reach a given state. FontInfo records are looked up by the font file's absolute path.
 */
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
import com.cymelia.fantasyfont.fonts.network.DownloadReporter;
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
import org.robolectric.util.ReflectionHelpers;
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
            // Deletes the target file of each listed font; this returns false for fonts that were
            // never downloaded.
            font.getFile().delete();
        }
        DownloadManager.getInstance();
        // Opens the same database name and version 3 that the app uses, so the delete removes the
        // app's own download records.
        x.getDb(new DbManager.DaoConfig().setDbName("magicfons").setDbVersion(3)).delete(FontInfo.class);
    }

    /** Opens the detail screen the way the online list does. */
    private FontActivity open(CloudFontFile font) {
        Bundle extras = new Bundle();
        // "frompack" names the calling app. The use tests expect the apply intent to be sent to
        // this package.
        extras.putString("frompack", "com.example.launcher");
        extras.putSerializable("tag", font);
        extras.putInt("ColorId", -1);
        extras.putInt("view_position", 1);
        extras.putInt("local_type", 1);
        // setup() runs the activity through create, start and resume, so the views are filled in
        // when open returns.
        return Robolectric.buildActivity(FontActivity.class, new Intent(app, FontActivity.class).putExtras(extras))
                .setup().get();
    }

    private static String text(FontActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static FontInfo record(CloudFontFile font) {
        // Returns null when no record exists for that file path.
        return DownloadManager.getInstance().findInfoByPath(font.getFile().getAbsolutePath());
    }

    @Test
    public void showsTheFontThenDownloadsItAndOffersUse() throws Exception {
        final CloudFontFile font = TestHost.serverFont("DejaVuSansMono.ttf");
        final FontActivity activity = open(font);
        assertEquals("DejaVu Sans Mono", text(activity, R.id.chuanyin_font_title));
        // The size shown is derived from the size in the server's list, rounded to two decimals in
        // MB.
        assertEquals("Size: 0.33MB", text(activity, R.id.size));
        assertEquals("Version: v" + font.getVersion(), text(activity, R.id.version));
        // Opening the screen starts the sample (sub) file download, so the test waits for it
        // before clicking.
        TestHost.idleUntil(() -> font.getSubFile().exists(), 10000);

        TestHost.click(activity.findViewById(R.id.download));
        TestHost.idleUntil(() -> record(font) != null && record(font).getState() == DownloadState.FINISHED
                && activity.findViewById(R.id.use).getVisibility() == View.VISIBLE, 20000);
        // The downloaded file must match the source byte length exactly, proving the whole body
        // was written.
        assertEquals(new File("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf").length(), font.getFile().length());
        assertEquals(View.GONE, activity.findViewById(R.id.download_layout).getVisibility());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").toString().contains("logEvent FontDownload"));
        // The download report reaches the server asynchronously, so the test waits until exactly
        // one has arrived.
        TestHost.idleUntil(() -> server.getReports().size() == 1, 10000);
        String report = server.getReports().get(0);
        assertTrue(report, report.contains("\"fontName\":\"DejaVu Sans Mono\"") && report.contains("\"isDownload\":\"1\""));
        // A name in another script reaches the server as it is.
        DownloadReporter.getInstance(app).confirmDownload("仿宋体", "7", "0");
        TestHost.idleUntil(() -> server.getReports().size() == 2, 10000);
        assertTrue(server.getReports().get(1), server.getReports().get(1).contains("\"fontName\":\"仿宋体\""));
    }

    @Test
    public void theFinishedFileIsCheckedWithOrWithoutAListedSize() throws Exception {
        CloudFontFile font = TestHost.serverFont("DejaVuSans.ttf");
        // With no listed size, the finished-file check must rely on reading the file itself
        // instead of comparing lengths.
        font.setSize(null);
        File file = TestHost.install(font);
        FontActivity activity = open(font);
        // This broadcast triggers the activity's check of the finished file; the idle call lets
        // the receiver run.
        app.sendBroadcast(new Intent("com.cymelia.fantasyfont.downloadsuccess"));
        TestHost.idleUntil(() -> true, 0);
        assertTrue(file.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.use).getVisibility());

        // A corrupt file, whose name table can't be read, is deleted and the control reset.
        byte[] head = new byte[1024];
        try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(file, "rw")) {
            in.readFully(head);
            // Keeps only the first 1024 bytes, so the file still starts like a font but its name
            // table can no longer be read.
            in.setLength(head.length);
        }
        app.sendBroadcast(new Intent("com.cymelia.fantasyfont.downloadsuccess"));
        TestHost.idleUntil(() -> true, 0);
        assertFalse(file.exists());
        assertEquals(app.getString(R.string.file_isnot_exsits), TestHost.lastToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_layout).getVisibility());
    }

    @Test
    public void aDatabaseUpgradeKeepsTheDownloadRecords() throws Exception {
        CloudFontFile font = TestHost.serverFont("DejaVuSerif.ttf");
        DbManager.DaoConfig config = new DbManager.DaoConfig().setDbName("magicfons").setDbVersion(3);
        FontInfo saved = new FontInfo();
        saved.setFontName(font.getName());
        saved.setFileName(font.getFileName());
        saved.setFontPath(font.getFile().getAbsolutePath());
        saved.setState(DownloadState.FINISHED);
        // Saves a FINISHED record under schema version 3 before the version is lowered.
        x.getDb(config).saveBindingId(saved);
        // The database as an earlier version of the app left it.
        x.getDb(config).close();
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openDatabase(
                x.app().getDatabasePath("magicfons").getPath(), null, 0);
        // Rewrites the stored user version to 2, so the next open runs the upgrade from 2 to 3.
        old.setVersion(2);
        old.close();

        // Clears the singleton, so the next getInstance in record() opens the database again and
        // runs that upgrade.
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        assertEquals(DownloadState.FINISHED, record(font).getState());
    }

    @Test
    public void aDownloadShorterThanListedIsDeletedAndTheControlReset() throws Exception {
        final CloudFontFile font = TestHost.serverFont("DejaVuSerif.ttf");
        // Lists a size 4096 bytes larger than the real file, so the completed download looks
        // short.
        font.setSize(String.valueOf(new File("/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf").length() + 4096));
        final FontActivity activity = open(font);
        TestHost.click(activity.findViewById(R.id.download));
        TestHost.idleUntil(() -> app.getString(R.string.file_isnot_exsits).equals(TestHost.lastToast()), 20000);
        assertFalse(font.getFile().exists());
        // Besides deleting the file, the check removes the download record, and the button goes
        // back to its download label.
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
        // Registers an Apply activity in the caller's package that handles VIEW with the
        // fontprotocol scheme, so the apply intent has a target.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new android.content.ComponentName("com.example.launcher", "com.example.launcher.Apply"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(
                new android.content.ComponentName("com.example.launcher", "com.example.launcher.Apply"), filter);
        FontActivity activity = open(font);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.use).getVisibility());

        activity.findViewById(R.id.use).performClick();
        // btn_p is the confirm button of the dialog that the Use click opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_p).performClick();
        TestHost.idleUntil(() -> true, 0);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The font path goes into the fontPath query parameter of a fontprotocol URI, and the
        // intent is limited to the caller's package.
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
        // Only an app other than the caller handles the apply intent.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("fontprotocol");
        android.content.ComponentName other = new android.content.ComponentName("com.example.other", "com.example.other.Apply");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, filter);
        FontActivity activity = open(font);
        activity.findViewById(R.id.use).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_p).performClick();
        TestHost.idleUntil(() -> true, 0);

        assertEquals(app.getString(R.string.jump_launcher_gp),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        // Confirming the second dialog opens the market details page, and the activity stays open
        // instead of finishing.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_p).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.transsion.XOSLauncher", market.getDataString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void downloadIsRefusedOfflineAndWithLowStorage() throws Exception {
        CloudFontFile font = TestHost.serverFont("DejaVuSerif.ttf");
        FontActivity activity = open(font);
        // Dropping Wi-Fi makes the click show the no-network toast without starting anything.
        TestHost.setNetwork(ConnectivityManager.TYPE_WIFI, false);
        TestHost.click(activity.findViewById(R.id.download));
        assertEquals(app.getString(R.string.no_network_massage), TestHost.lastToast());

        TestHost.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        // 100 available blocks of 4096 bytes is 409,600 bytes, less than the font's listed size,
        // so the click shows the insufficient-space toast.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100, 100);
        TestHost.click(activity.findViewById(R.id.download));
        assertEquals(app.getString(R.string.toast_sdcard_insufficient_space), TestHost.lastToast());
        TestHost.idleUntil(() -> true, 0);
        // Neither refusal leaves a download record behind.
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
        // The record is built the way a paused download would be: STOPPED at 40 % with autoResume
        // set, and saved straight to the app's database.
        stopped.setAutoResume(true);
        stopped.setState(DownloadState.STOPPED);
        stopped.setProgress(40);
        x.getDb(new DbManager.DaoConfig().setDbName("magicfons").setDbVersion(3)).saveBindingId(stopped);

        final FontActivity activity = open(font);
        View pause = activity.findViewById(R.id.pause);
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertTrue(pause.isSelected());
        // The download button shows the saved progress as "40%".
        assertEquals("40%", ((Button) activity.findViewById(R.id.download_button)).getText().toString());

        // Clicking the selected pause control resumes the download, which then runs until the file
        // is complete.
        TestHost.click(pause);
        TestHost.idleUntil(() -> record(font).getState() == DownloadState.FINISHED, 20000);
        assertEquals(new File("/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf").length(), font.getFile().length());
    }
}
