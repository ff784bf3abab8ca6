/*
 * Unit tests for helpers that need no server: the font name table reader, the SHA-256 helper,
 * system font lookup by name token, storage thresholds, download state and status codes,
 * permission request routing, and the pull-to-refresh header's view states. Some tests reach into
 * singletons by reflection or reuse their state, so the order of steps within each test matters.
 */
package com.cymelia.fantasyfont.fonts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.database.MatrixCursor;
import android.os.Environment;
import android.view.View;

import com.cymelia.fantasyfont.cloudfont.CloudFontFile;
import com.cymelia.fantasyfont.fonts.e.DownloadState;
import com.cymelia.fantasyfont.fonts.e.DownloadStateConverter;
import com.cymelia.fantasyfont.fonts.e.FontInfo;
import com.cymelia.fantasyfont.fonts.f.PermissionManager;
import com.cymelia.fantasyfont.fonts.task.FontStatusMapper;
import com.cymelia.fantasyfont.fonts.task.TaskStatus;
import com.cymelia.fantasyfont.fonts.ui.PullToRefreshDefaultHeader;
import com.cymelia.fantasyfont.fonts.util.FontFinder;
import com.cymelia.fantasyfont.fonts.util.FontNameReader;
import com.cymelia.fantasyfont.fonts.util.Sha256Util;
import com.cymelia.fantasyfont.fonts.util.StorageChecker;
import com.cymelia.fantasyfont.fonts.util.UserFontStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    @Test
    public void fontNameReaderReadsTheNameTableOfARealFontOnly() throws Exception {
        FontNameReader reader = new FontNameReader();
        // Parses the name table of a real TrueType file from the host.
        reader.loadFromFile("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
        assertEquals("DejaVu Sans", reader.getFontName());
        assertTrue(reader.getVersion().matches("[0-9.]+"));

        File notAFont = File.createTempFile("junk", ".ttf");
        Files.write(notAFont.toPath(), "not a font at all".getBytes(StandardCharsets.UTF_8));
        // The same reader is reused, so a file that is not a font must clear the earlier name and
        // version to null rather than keep them or throw.
        reader.loadFromFile(notAFont.getPath());
        assertNull(reader.getFontName());
        assertNull(reader.getVersion());
        try {
            // A missing file, by contrast, throws an IOException.
            reader.loadFromFile("/nonexistent.ttf");
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void sha256OfAFileOrNullForNone() throws Exception {
        File file = File.createTempFile("abc", ".txt");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                Sha256Util.computeFileSha256(file.getPath()));
        // A directory path gives null instead of a hash.
        assertNull(Sha256Util.computeFileSha256(file.getParent()));
    }

    @Test
    public void fontFinderMatchesSystemFontsByToken() {
        FontFinder finder = FontFinder.getInstance();
        // Reads the singleton's private list of system font files by reflection and clears it, so
        // the results depend only on the names added here.
        List<String> files = ReflectionHelpers.getField(finder, "fontFiles");
        files.clear();
        // With the list empty, even "Roboto-Regular.ttf" is not found; once any files are listed,
        // the checks below pin that it is treated as present.
        assertFalse(finder.hasFontFor("Roboto-Regular.ttf"));
        files.addAll(Arrays.asList("Cde-Light.ttf", "Other.ttf"));
        // Matches on the family token between the last underscore and the hyphen, so
        // "ab_Cde-Bold.ttf" matches "Cde-Light.ttf".
        assertTrue(finder.hasFontFor("ab_Cde-Bold.ttf"));
        assertTrue(finder.hasFontFor("Roboto-Regular.ttf"));
        assertTrue(finder.hasFontFor("X-Y-Other.ttf"));
        assertFalse(finder.hasFontFor("Zzz.ttf"));
        CloudFontFile font = new CloudFontFile();
        font.setFileName("ab_Cde-Bold.ttf");
        font.setLocale("latin");
        // The path is built as /system/fonts/free/<font locale>/<matched file name>.
        assertEquals("/system/fonts/free/latin/Cde-Light.ttf", finder.findFontFile(font).getPath());
        assertEquals("C", finder.simplifyFontName("a_b_C-Bold.ttf"));
        assertEquals("Plain.ttf", finder.simplifyFontName("Plain.ttf"));
        assertEquals("Roboto-Regular", finder.simplifyFontName("x-Roboto-Regular.ttf"));
    }

    @Test
    public void storageCheckerThresholds() {
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Uses 4096-byte blocks: 2559 available blocks is just under 10 MiB (2560 × 4096 =
        // 10,485,760 bytes), so storage is low.
        ShadowStatFs.registerStats(root, 10000, 2559, 2559);
        assertTrue(StorageChecker.getInstance().isLowStorage());
        // A size is insufficient when it is larger than the available bytes: 2560 blocks' worth
        // fails and 2559 blocks' worth fits. A null size always counts as insufficient.
        assertTrue(StorageChecker.getInstance().isStorageInsufficient(String.valueOf(2560L * 4096)));
        assertFalse(StorageChecker.getInstance().isStorageInsufficient(String.valueOf(2559L * 4096)));
        assertTrue(StorageChecker.getInstance().isStorageInsufficient(null));
        ShadowStatFs.registerStats(root, 10000, 2560, 2560);
        assertFalse(StorageChecker.getInstance().isLowStorage());
    }

    @Test
    public void statusCodesAndTheirJson() {
        // Saves a user font path, so that "Used.ttf" counts as the font in use when status codes
        // are computed.
        UserFontStore.getInstance(RuntimeEnvironment.getApplication()).saveUserFontPath("/fonts/Used.ttf");
        FontInfo info = new FontInfo();
        info.setFileName("Other.ttf");
        info.setState(DownloadState.STOPPED);
        // For a font not in use, STOPPED maps to "3" and WAITING to "0"; the font in use maps to
        // "5" even while STARTED.
        assertEquals("3", FontStatusMapper.statusCode(info));
        info.setState(DownloadState.WAITING);
        assertEquals("0", FontStatusMapper.statusCode(info));
        info.setFileName("Used.ttf");
        info.setState(DownloadState.STARTED);
        assertEquals("5", FontStatusMapper.statusCode(info));
        // The JSON keys come out in the order id, status, progress, and every value is a string.
        assertEquals("{\"id\":\"7\",\"status\":\"5\",\"progress\":\"40\"}", new TaskStatus("7", "5", "40").toJson());
    }

    @Test
    public void downloadStatesAreStoredAsTheirValues() {
        DownloadStateConverter converter = new DownloadStateConverter();
        // Each state is stored as its int value; STOPPED is 2.
        assertEquals(2, converter.fieldValue2DbValue(DownloadState.STOPPED));
        MatrixCursor cursor = new MatrixCursor(new String[]{"state"});
        cursor.addRow(new Object[]{3});
        cursor.addRow(new Object[]{42});
        cursor.moveToFirst();
        assertEquals(DownloadState.FINISHED, converter.getFieldValue(cursor, 0));
        cursor.moveToNext();
        // A stored value that matches no state, such as 42, reads back as WAITING instead of
        // failing.
        assertEquals(DownloadState.WAITING, converter.getFieldValue(cursor, 0));
        cursor.close();
        for (DownloadState state : new DownloadState[]{DownloadState.WAITING, DownloadState.STARTED, DownloadState.STOPPED}) {
            assertTrue(state.getValue() < DownloadState.FINISHED.getValue());
        }
    }

    @Test
    public void permissionRequestCodesAndResults() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionManager manager = PermissionManager.getInstance();
        manager.init(activity);
        final int[] codes = new int[2];
        String[] read = {android.Manifest.permission.READ_EXTERNAL_STORAGE};
        // Two requests for the same permission are queued, each with its own callback.
        manager.requestPermissions(activity, read, (code, p, r) -> codes[0] = code + 10);
        manager.requestPermissions(activity, read, (code, p, r) -> codes[1] = code + 10);
        // The last request used code 101, so the first one used 100; the codes are handed out in
        // order.
        int first = org.robolectric.Shadows.shadowOf(activity).getLastRequestedPermission().requestCode - 1;
        assertEquals(100, first);
        // The results are delivered out of order, denied (-1) for the second request and granted
        // (0) for the first. The assertions show that each result reaches its own callback: the
        // first callback receives 1 and the second receives 0.
        manager.handlePermissionResult(activity, first + 1, read, new int[]{-1});
        manager.handlePermissionResult(activity, first, read, new int[]{0});
        assertEquals(11, codes[0]);
        assertEquals(10, codes[1]);
    }

    @Test
    public void pullHeaderStates() {
        PullToRefreshDefaultHeader header = new PullToRefreshDefaultHeader(RuntimeEnvironment.getApplication());
        View arrow = header.findViewById(com.cymelia.fantasyfont.R.id.pull_to_refresh_image);
        View spinner = header.findViewById(com.cymelia.fantasyfont.R.id.pull_to_refresh_progress);
        // Prepare shows the arrow and hides the spinner; begin swaps them; complete hides the
        // spinner; reset after prepare hides the arrow again.
        header.onUIRefreshPrepare(null);
        assertEquals(View.VISIBLE, arrow.getVisibility());
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        header.onUIRefreshBegin(null);
        assertEquals(View.INVISIBLE, arrow.getVisibility());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        header.onUIRefreshComplete(null);
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        header.onUIRefreshPrepare(null);
        header.onUIReset(null);
        assertEquals(View.INVISIBLE, arrow.getVisibility());
    }
}
