/*
 * Sets up the shared device and server state that the Robolectric tests here rely on, and drives
 * the app the way a user would. server() starts one font server for the whole JVM and publishes
 * its address as a system property. device() grants storage access, mounts a sized external
 * storage root, connects Wi-Fi and registers the font service for binding. serverFonts() waits for
 * the app's startup work and then asks CloudFontQuery for the list. idleUntil() is the loop the
 * other helpers and tests use to let background threads hand their results back to the main
 * looper.
 */
package com.cymelia.fantasyfont;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cymelia.fantasyfont.cloudfont.CloudFontFile;
import com.cymelia.fantasyfont.cloudfont.CloudFontQuery;
import com.cymelia.fantasyfont.fonts.storage.StoragePaths;
import com.cymelia.fantasyfont.fonts.util.SharedPrefsUtil;
import com.cymelia.fantasyfont.fonts.util.UserFontStore;
import com.transsion.os.typeface.FontManagerService;

import fontserver.FontServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The device the app runs on here: the stand-in servers, storage with free space, the storage
 * permissions a user allowed, and a network.
 */
public final class TestHost {
    /**
     * File names copied into the server's font directory, so the server lists exactly these; tests
     * compare list sizes against FONTS.length, and install() copies the same files by name.
     */
    public static final String[] FONTS = {"DejaVuSans.ttf", "DejaVuSansMono.ttf", "DejaVuSerif.ttf"};
    /**
     * Held in a static field and never cleared, so every test class in the JVM shares one running
     * server.
     */
    private static FontServer server;

    private TestHost() {
    }

    /**
     * Starts the font server stand-in (once per JVM) on copies of the machine's fonts, and points
     * the app's server setting at it.
     */
    public static synchronized FontServer server() throws Exception {
        // Only the first call copies fonts and starts the server; later calls return the same
        // instance, so the system property is set only once.
        if (server == null) {
            File fontDir = Files.createTempDirectory("fonts").toFile();
            for (String name : FONTS) {
                // Needs the DejaVu fonts at this host path; a missing file makes Files.copy throw,
                // and server stays null.
                Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu", name), new File(fontDir, name).toPath());
            }
            server = new FontServer(fontDir, new File("stubs/localhost.p12"));
            // The value that start() returns becomes the "fantasyfont.server" property, and the
            // app's server setting points to it.
            System.setProperty("fantasyfont.server", server.start());
        }
        return server;
    }

    /**
     * Free storage, the storage permissions, Wi-Fi, and the OS font service stand-in bound to its
     * component. Returns the font service.
     */
    public static FontManagerService device() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants both storage permissions, so permission checks pass without a dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One external storage root for the JVM, as on a device: the one the app's static paths took.
        File root = new File(StoragePaths.externalRoot);
        root.mkdirs();
        // Both the private and the public external directories point at the same root, so paths
        // built from either agree.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1<<20 total blocks with 1<<19 free and 1<<19 available. With Robolectric's
        // 4096-byte blocks that is 2 GiB available, well above the low-storage thresholds the
        // tests check.
        ShadowStatFs.registerStats(root, 1 << 20, 1 << 19, 1 << 19);
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        FontManagerService fontService = new FontManagerService();
        // After this, a bindService for this component name connects to the fontService instance
        // returned here, so tests can inspect it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.transsion.os.typeface",
                "com.transsion.os.typeface.FontManagerService"), fontService);
        return fontService;
    }

    /**
     * Replaces every network with at most one network of the given type. When connected is false,
     * no network is left and the active network info is null.
     */
    public static void setNetwork(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow's newInstance takes the detailed state, type, subtype 0, availability true,
        // and then the coarse state.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected
                ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // newInstance leaves the type name unset, so it is written by reflection; getTypeName()
        // then returns "WIFI" for Wi-Fi and "MOBILE" for every other type.
        ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        shadowOf(cm).clearAllNetworks();
        if (connected) {
            // Adds 100 to the type to form the network id, so each type gets its own id.
            shadowOf(cm).addNetwork(ShadowNetwork.newInstance(type + 100), info);
        }
        shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
    }

    /**
     * The server's font list as the app reads it (CloudFontQuery), once the app has started.
     */
    public static List<CloudFontFile> serverFonts() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final List<List<CloudFontFile>> answers = new ArrayList<>();
        // Waits up to 5 s for the app's startup work, shown by the user font store existing and a
        // non-empty CHANNEL preference, before querying.
        idleUntil(() -> UserFontStore.getExistingInstance() != null
                && !SharedPrefsUtil.getString(app, "CHANNEL").isEmpty(), 5000);
        // The callback can run more than once, as CloudFontTest shows for the cached list and then
        // the server's list. Null or empty answers are ignored, and the list is guarded because
        // the callback may run on another thread.
        CloudFontQuery.getInstance().findFonts(app, "current", (fonts, e) -> {
            synchronized (answers) {
                if (fonts != null && !fonts.isEmpty()) {
                    answers.add(fonts);
                }
            }
        });
        idleUntil(() -> {
            synchronized (answers) {
                return !answers.isEmpty();
            }
        }, 20000);
        // Returns the most recent non-empty list received by the time the wait ended. This may be
        // a cached list if the server has not yet answered.
        return answers.get(answers.size() - 1);
    }

    /**
     * Returns the first listed font whose file name matches exactly. If none matches, it throws an
     * AssertionError carrying the requested name.
     */
    public static CloudFontFile serverFont(String fileName) throws Exception {
        for (CloudFontFile font : serverFonts()) {
            if (font.getFileName().equals(fileName)) {
                return font;
            }
        }
        throw new AssertionError(fileName);
    }

    /**
     * A font file where FontActivity's download puts it.
     */
    public static File install(CloudFontFile font) throws Exception {
        File file = font.getFile();
        file.getParentFile().mkdirs();
        // Copies the host font with the same file name, so only names in FONTS work.
        // REPLACE_EXISTING lets repeated installs overwrite a file that is already there.
        Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu", font.getFileName()), file.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    /**
     * The text of the latest ToastBuilder toast.
     */
    public static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown. Otherwise it assumes the toast's view is a
        // TextView.
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    /**
     * A click on a view that xUtils binds: xUtils drops a click within 300 ms of the one before.
     */
    public static void click(View view) throws InterruptedException {
        // Sleeps 350 ms of real time, just past the 300 ms window, so back-to-back clicks within
        // one test are not dropped.
        Thread.sleep(350);
        view.performClick();
    }

    /**
     * A finger's tap on a list item, as RecyclerTouchListener sees it; a long press when longPress.
     */
    public static void tap(View list, View item, boolean longPress) {
        // Uses the item's centre in the list's own coordinates, because getLeft and getTop are
        // relative to the parent list.
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Advances the main looper by a full second before the up event, past the long-press
            // timeout, so the listener sees a long press rather than a tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Reuses the down time, so the up event belongs to the same gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Runs the callbacks that the gesture posted, so click handlers have finished when tap
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void tap(View list, View item) {
        tap(list, item, false);
    }

    /**
     * Runs the main looper until the condition holds, for work that background threads hand back.
     */
    public static void idleUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // The timeout is measured in wall-clock time, because background threads run in real time
        // while the looper clock is simulated.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass advances the looper clock by 50 ms and then sleeps 20 ms of real time, so
            // delayed main-thread work and background threads both make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // A final idle runs whatever the last step posted. With a condition that is already true,
        // idleUntil(() -> true, 0) reduces to this single idle.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
