/*
 * Tests how LocalFontAdapter scans the app's download/fonts folders on a Robolectric device. setUp
 * empties that tree, and put copies DejaVu fonts from the host into named locale folders. scan
 * refreshes the adapter, waits for its FontCountListener and then reads the private displayedFonts
 * list by reflection. The tests check which folders each default Locale picks, that a saved font
 * hash is rewritten as the matching path, and that deleting a selection keeps the default Roboto
 * row. Locale.setDefault changes global state, so tearDown restores the locale saved when the test
 * instance was built.
 */
package com.cymelia.fantasyfont.fonts.fontfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import com.cymelia.fantasyfont.TestHost;
import com.cymelia.fantasyfont.cloudfont.CloudFontFile;
import com.cymelia.fantasyfont.cloudfont.FontCountListener;
import com.cymelia.fantasyfont.fonts.adapters.LocalFontAdapter;
import com.cymelia.fantasyfont.fonts.f.PermissionManager;
import com.cymelia.fantasyfont.fonts.storage.StoragePaths;
import com.cymelia.fantasyfont.fonts.util.Sha256Util;
import com.cymelia.fantasyfont.fonts.util.UserFontStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocalFontsTest {
    private final Locale locale = Locale.getDefault();
    private Application app;

    @Before
    public void setUp() {
        TestHost.device();
        app = RuntimeEnvironment.getApplication();
        UserFontStore.getInstance(app);
        PermissionManager.getInstance().init(app);
        // Wipes download/fonts so files from an earlier test can't show up in a scan.
        delete(new File(StoragePaths.fantasyFontDir + "download/fonts"));
    }

    /**
     * Deletes children before their folder, since File.delete fails on a non-empty directory.
     * listFiles gives null for a plain file or a missing path, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * The DejaVu fonts must be installed on the host that runs the tests. Files.copy throws if the
     * target exists, so each folder takes a given file name only once per test.
     */
    private static void put(String folder, String font) throws Exception {
        File file = new File(StoragePaths.fantasyFontDir + "download/fonts/" + folder, font);
        file.getParentFile().mkdirs();
        Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu", font), file.toPath());
    }

    /** Scans through the My fonts adapter and returns the file names it shows. */
    private static List<String> scan(LocalFontAdapter adapter, final int[] count) throws Exception {
        // -1 means no callback yet. The listener writes the loaded count into count[0], so waiting
        // for >= 0 also catches a reply of zero fonts.
        count[0] = -1;
        adapter.refresh();
        TestHost.idleUntil(() -> count[0] >= 0, 10000);
        List<String> names = new ArrayList<>();
        for (CloudFontFile font : ReflectionHelpers.<List<CloudFontFile>>getField(adapter, "displayedFonts")) {
            // Names are folder/file, so the same file in two folders can be told apart.
            names.add(font.getFile().getParentFile().getName() + "/" + font.getFileName());
        }
        return names;
    }

    @Test
    public void scansTheFoldersOfTheDeviceLocale() throws Exception {
        put("latin", "DejaVuSans.ttf");
        put("en", "DejaVuSerif.ttf");
        put("latin1047", "DejaVuSansMono.ttf");
        put("ru", "DejaVuSansMono.ttf");
        put("zh_TW", "DejaVuSerif.ttf");
        put("zh", "DejaVuSans.ttf");
        final int[] count = new int[1];
        LocalFontAdapter adapter = new LocalFontAdapter(app, new FontCountListener() {
            public void onFontsLoaded(int n) {
                count[0] = n;
            }

            public void onLoadError(Exception e) {
            }
        });

        Locale.setDefault(Locale.US);
        // For Locale.US, the latin and latin1047 folders are scanned but en is not. The default
        // Roboto row, from a folder named fonts, always comes first.
        assertEquals(List.of("fonts/Roboto-Regular.ttf", "latin/DejaVuSans.ttf", "latin1047/DejaVuSansMono.ttf"),
                scan(adapter, count));
        // The fallback pair; the same file name in both folders is shown once.
        Locale.setDefault(new Locale("ru", "RU"));
        // ru/DejaVuSansMono.ttf is dropped because latin1047 already holds that file name.
        assertEquals(List.of("fonts/Roboto-Regular.ttf", "latin1047/DejaVuSansMono.ttf"), scan(adapter, count));
        Locale.setDefault(Locale.TAIWAN);
        // Taiwan takes zh_TW only, not zh.
        assertEquals(List.of("fonts/Roboto-Regular.ttf", "zh_TW/DejaVuSerif.ttf"), scan(adapter, count));
        // The listener reports 2 while three rows show, so the default row is left out of the
        // count.
        assertEquals(2, count[0]);
    }

    @Test
    public void aSavedFontHashBecomesThatFontsPath() throws Exception {
        put("latin", "DejaVuSerif.ttf");
        File serif = new File(StoragePaths.fantasyFontDir + "download/fonts/latin", "DejaVuSerif.ttf");
        // Saves the file's SHA-256 in place of a path; after a scan, the store must hold the path
        // of the file with that hash.
        UserFontStore.getExistingInstance().saveUserFontPath(Sha256Util.computeFileSha256(serif.getAbsolutePath()));
        Locale.setDefault(Locale.US);
        final int[] count = new int[1];
        scan(new LocalFontAdapter(app, new FontCountListener() {
            public void onFontsLoaded(int n) {
                count[0] = n;
            }

            public void onLoadError(Exception e) {
            }
        }), count);
        assertEquals(serif.getAbsolutePath(), UserFontStore.getExistingInstance().getUserFontPath());
    }

    @Test
    public void deletingSelectedFontsKeepsTheDefaultAndTheRest() throws Exception {
        put("latin", "DejaVuSans.ttf");
        put("latin", "DejaVuSerif.ttf");
        Locale.setDefault(Locale.US);
        final int[] count = new int[1];
        LocalFontAdapter adapter = new LocalFontAdapter(app, new FontCountListener() {
            public void onFontsLoaded(int n) {
                count[0] = n;
            }

            public void onLoadError(Exception e) {
            }
        });
        // This reference is read once and checked after removal. That works only while the adapter
        // changes the same list object rather than replacing it.
        List<CloudFontFile> shown = ReflectionHelpers.getField(adapter, "displayedFonts");
        scan(adapter, count);
        // Three rows: the default plus the two latin fonts.
        assertEquals(3, adapter.getItemCount());
        String removed = shown.get(2).getFileName();
        // The selection holds a new CloudFontFile with only the file name set, and removal still
        // drops the shown font. Matching is therefore by file name, not by object.
        CloudFontFile copy = new CloudFontFile();
        copy.setFileName(removed);
        adapter.getSelectedFonts().add(copy);
        adapter.removeSelectedFromLocal();
        assertEquals(2, adapter.getItemCount());
        assertEquals("Roboto-Regular.ttf", shown.get(0).getFileName());
        assertNotEquals(removed, shown.get(1).getFileName());
    }
}
