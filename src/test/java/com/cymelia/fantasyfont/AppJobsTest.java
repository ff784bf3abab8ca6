/*
 * Robolectric tests of the app's background jobs and screens: applying a font through the OS font
 * service with UseFontService, the channel error dialog, font-scale handling and the applied-font
 * broadcast on LocalViewActivity, the storage permission flow, and the folder watchers
 * MagicFontApp starts. TestHost.device prepares the simulated device, and TestHost.idleUntil waits
 * on a condition with a limit in milliseconds. Results are read back through Robolectric shadows
 * of the application, activities, dialogs and package manager.
 */
package com.cymelia.fantasyfont;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.cymelia.fantasyfont.fonts.activity.DialogActivity;
import com.cymelia.fantasyfont.fonts.activity.LocalViewActivity;
import com.cymelia.fantasyfont.fonts.application.MagicFontApp;
import com.cymelia.fantasyfont.fonts.service.UseFontService;
import com.cymelia.fantasyfont.fonts.storage.StoragePaths;
import com.cymelia.fantasyfont.fonts.util.Sha256Util;
import com.cymelia.fantasyfont.fonts.util.UserFontStore;
import com.transsion.os.typeface.FontManagerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Both storage permissions, passed to onRequestPermissionsResult together with a result array
     * of the same length.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * The Robolectric application built from the manifest for each test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void useFontServiceAppliesAFontThroughTheOsFontService() throws Exception {
        // The font service object that the device setup provides; its getters show what was
        // applied.
        FontManagerService os = TestHost.device();
        // The store may not be ready right after start, so the test waits before saving a path.
        TestHost.idleUntil(() -> UserFontStore.getExistingInstance() != null, 5000);
        File font = new File(app.getFilesDir(), "DejaVuSerif.ttf");
        // A real TrueType file from the host, which must have it installed, copied into the app's
        // files folder because its bytes are hashed below.
        Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf"), font.toPath());

        // A fresh install (no font applied yet, as the first font list saves it): the first
        // request is the one applied.
        UserFontStore.getExistingInstance().saveUserFontPath("Roboto-Regular.ttf");
        // startCommand runs onStartCommand with flags 0 and start id 1; the use_font extra names
        // the file to apply.
        Robolectric.buildService(UseFontService.class, new Intent("con.transsion.magicfont.USE_FONT_NEW_OS")
                .putExtra("use_font", font.getAbsolutePath())).create().startCommand(0, 1);
        TestHost.idleUntil(() -> font.getAbsolutePath().equals(UserFontStore.getExistingInstance().getUserFontPath()), 5000);
        // The service passes the file's path as the typeface name and the file's SHA-256 as the
        // default typeface hash.
        assertEquals(font.getAbsolutePath(), os.getTypefaceName());
        assertEquals(Sha256Util.computeFileSha256(font.getAbsolutePath()), os.getCurrentDefaultTypefaceHashCode());

        // The OS service connects only after the request's 300 ms: the request is applied then.
        ComponentName component = new ComponentName("com.transsion.os.typeface", "com.transsion.os.typeface.FontManagerService");
        // With the component declared unbindable nothing connects by itself; the connection is
        // delivered by hand below.
        shadowOf(app).declareComponentUnbindable(component);
        File mono = new File(app.getFilesDir(), "DejaVuSansMono.ttf");
        Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf"), mono.toPath());
        Robolectric.buildService(UseFontService.class, new Intent("con.transsion.magicfont.USE_FONT_NEW_OS")
                .putExtra("use_font", mono.getAbsolutePath())).create().startCommand(0, 1);
        // 500 ms of main-looper time covers the 300 ms delay, so the bind has been attempted
        // before the last connection is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<ServiceConnection> connections = shadowOf(app).getBoundServiceConnections();
        // The newest connection belongs to this second request; connecting it lets the pending
        // request be applied.
        connections.get(connections.size() - 1).onServiceConnected(component, os);
        TestHost.idleUntil(() -> mono.getAbsolutePath().equals(UserFontStore.getExistingInstance().getUserFontPath()), 5000);

        // A start with an action it doesn't know binds nothing, so destroying it unbinds nothing.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        // If destroy tried to unbind, the shadow would throw IllegalArgumentException and fail the
        // test; that is how "nothing bound" is checked.
        Robolectric.buildService(UseFontService.class, new Intent("other")).create().startCommand(0, 1).destroy();
    }

    @Test
    public void dialogActivityShowsTheChannelError() {
        // setup runs create, start and resume, so the dialog is already showing.
        Robolectric.buildActivity(DialogActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The message must be the channel_error string resource.
        assertEquals(app.getString(R.string.channel_error), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void anAppliedFontClosesTheScreenAndAFontScaleChangeRescalesText() throws Exception {
        // Called to set up the device; the service it returns isn't read here.
        TestHost.device();
        ActivityController<LocalViewActivity> controller = Robolectric.buildActivity(LocalViewActivity.class).setup();
        LocalViewActivity activity = controller.get();
        TextView title = activity.findViewById(R.id.titlebar_content);
        // The title size in sp, recovered from pixels, so the check below doesn't depend on the
        // starting font scale.
        float sp = title.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity;

        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.fontScale = 1.3f;
        // Robolectric's display metrics follow the new scale too, so applyDimension below also
        // uses 1.3.
        RuntimeEnvironment.setFontScale(1.3f);
        controller.configurationChange(config);
        float scaled = title.getTextSize();
        // Example: a 20 sp title at density 1 becomes 26 px after the change.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                activity.getResources().getDisplayMetrics()), scaled, 0.01f);
        // A change within float noise leaves the text as it is.
        config = new Configuration(config);
        // 0.0005 above the last scale; the assertion below allows no tolerance at all.
        config.fontScale = 1.3005f;
        controller.configurationChange(config);
        assertEquals(scaled, title.getTextSize(), 0f);
        // Leaving the screen and coming back keeps one receiver for the font broadcasts.
        controller.pause().resume().pause().resume();
        // Counted over the whole app, so a receiver left over from a pause would show up as 2 or
        // more.
        long receivers = shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction("com.cymelia.fantasyfont.usefont_success")).count();
        assertEquals(1, receivers);

        // Sent through LocalBroadcastManager, a separate channel from the app-wide receivers
        // counted above.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.cymelia.fantasyfont.ACTION_FONT_APPLIED"));
        // Idles with an always-true condition and no wait, so queued work runs before the check.
        TestHost.idleUntil(() -> true, 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutStorageTheSplashAsksAndAGrantShowsTheFonts() throws Exception {
        // No storage permission is granted here, so setup leaves the list absent and a permission
        // request pending.
        ActivityController<LocalViewActivity> controller = Robolectric.buildActivity(LocalViewActivity.class).setup();
        LocalViewActivity activity = controller.get();
        assertEquals(null, activity.findViewById(R.id.fonts_show_container));
        // The code the screen used for its request; the result below is sent back with it.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;

        // The device is prepared after the screen started but before the grant.
        TestHost.device();
        activity.onRequestPermissionsResult(code, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The grant must lead to a list with exactly one row within 10 s.
        TestHost.idleUntil(() -> {
            RecyclerView list = activity.findViewById(R.id.fonts_show_container);
            return list != null && list.getChildCount() == 1;
        }, 10000);
    }

    @Test
    public void aDenialOffersTheSettingsOrWithARationaleCloses() {
        LocalViewActivity activity = Robolectric.buildActivity(LocalViewActivity.class).setup().get();
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // A denial without the rationale flag shows the permissions dialog with both buttons.
        assertEquals(app.getString(R.string.permissions),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertTrue(dialog.findViewById(R.id.btn_n).isShown());
        assertTrue(dialog.findViewById(R.id.btn_p).isShown());
        // btn_p opens the app's details page in system settings, and the screen stays open.
        dialog.findViewById(R.id.btn_p).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertFalse(activity.isFinishing());

        LocalViewActivity second = Robolectric.buildActivity(LocalViewActivity.class).setup().get();
        // With the rationale flag set for the first permission, the same denial ends in a toast
        // and closes the screen instead of showing the dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        second.onRequestPermissionsResult(shadowOf(second).getLastRequestedPermission().requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.authorize_sd_card_access), TestHost.lastToast());
        assertTrue(second.isFinishing());
    }

    @Test
    public void aDeleteInTheFontFoldersKillsTheBackgroundProcesses() throws Exception {
        // Both StoragePaths folders are created before the app starts; this file is the one whose
        // deletion is watched.
        File font = new File(StoragePaths.fantasyFontDir, "a.ttf");
        font.getParentFile().mkdirs();
        new File(StoragePaths.cloudFontDir).mkdirs();
        // createNewFile returns false when the file already exists, hence the exists check first.
        assertTrue(font.exists() || font.createNewFile());
        // The app as the system starts it once the folders exist: its watchers start with it.
        MagicFontApp started = new MagicFontApp();
        // attachBaseContext is protected, so it is called by reflection with the test
        // application's base context before onCreate.
        ReflectionHelpers.callInstanceMethod(started, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
        started.onCreate();
        final ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Real time passes before checking that nothing was killed yet, so a watcher acting on
        // start-up would be caught.
        Thread.sleep(1000);
        // getBackgroundPackage is the package last passed to killBackgroundProcesses, null until
        // that happens.
        assertEquals(null, shadowOf(am).getBackgroundPackage());
        assertTrue(font.delete());
        // After the delete, the app's own package must be killed within 10 s.
        TestHost.idleUntil(() -> app.getPackageName().equals(shadowOf(am).getBackgroundPackage()), 10000);
    }
}
