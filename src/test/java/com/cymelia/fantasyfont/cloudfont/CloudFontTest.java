/*
 * Tests the cloud font layer: how locale tokens map to server locales, how the font list JSON is
 * parsed and filtered, the cache-then-server order of findFonts, the cases where downloadFont
 * skips or fails, and the low-storage threshold. Tests that reach the server call
 * TestHost.server() and device() first and wait for the app's CHANNEL preference. Because several
 * tests change the default locale, tearDown restores it.
 */
package com.cymelia.fantasyfont.cloudfont;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.cymelia.fantasyfont.TestHost;
import com.cymelia.fantasyfont.fonts.storage.StorageUtil;
import com.cymelia.fantasyfont.fonts.util.FileCacheManager;
import com.cymelia.fantasyfont.fonts.util.UserFontStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CloudFontTest {
    /**
     * JSON template for one list entry. Its three %s fill fontName, fileName and md5, and the
     * other fields are fixed.
     */
    private static final String ENTRY = "{\"fontName\":\"%s\",\"fileName\":\"%s\",\"fontVersion\":\"1.0\","
            + "\"filePath\":\"https://h/f.ttf\",\"samplePath\":\"https://h/s.ttf\",\"md5\":\"%s\",\"size\":\"10\","
            + "\"language\":\"en\",\"recommend\":\"0\",\"id\":\"1\"}";
    /**
     * Captures the default locale when the test instance is built, so tearDown can undo the
     * Locale.setDefault calls.
     */
    private final Locale locale = Locale.getDefault();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Creates the user font store before each test, since the code under test reads it.
        UserFontStore.getInstance(app);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void fallbackLocales() {
        // Only "en", "ru" and "zh" have fallback lists here; "ja" gets null.
        assertArrayEquals(new String[]{"latin", "latin1047"}, CloudFont.getFallbackLocales("en"));
        assertArrayEquals(new String[]{"latin1047", "ru"}, CloudFont.getFallbackLocales("ru"));
        assertArrayEquals(new String[]{"zh"}, CloudFont.getFallbackLocales("zh"));
        assertNull(CloudFont.getFallbackLocales("ja"));
    }

    @Test
    public void resolveLocaleByTokenThenByTheDeviceLanguage() {
        FontListApi api = new FontListApi();
        // "overall" resolves to an empty string, while a token the server knows, such as
        // "latin1047" or "ko", passes through unchanged.
        assertEquals("", api.resolveLocale("overall"));
        assertEquals("latin1047", api.resolveLocale("latin1047"));
        Locale.setDefault(Locale.GERMANY);
        // "ja" has no fallback, so resolution falls to the device language. German yields the
        // Latin pair, joined by a comma.
        assertEquals("latin,latin1047", api.resolveLocale("ja"));
        Locale.setDefault(new Locale("ru", "RU"));
        assertEquals("latin1047,ru", api.resolveLocale("current"));
        Locale.setDefault(Locale.TAIWAN);
        // Taiwan keeps its country and resolves to "zh_TW", while mainland China resolves to plain
        // "zh".
        assertEquals("zh_TW", api.resolveLocale("current"));
        Locale.setDefault(Locale.CHINA);
        assertEquals("zh", api.resolveLocale("current"));
        Locale.setDefault(Locale.JAPAN);
        assertEquals("ko", api.resolveLocale("ko"));
    }

    @Test
    public void parseFontListDropsEntriesThatLeaveTheStorageRoots() throws Exception {
        // Besides the good entry, this list holds one entry whose fileName climbs out with "../",
        // one whose md5 does the same, and a bare number that is not an object.
        String json = "{\"data\":[" + String.format(ENTRY, "Good", "Good.ttf", "abc") + ","
                + String.format(ENTRY, "Up", "../../../x.ttf", "abc") + ","
                + String.format(ENTRY, "Md5", "M.ttf", "../../..") + ",7]}";
        List<CloudFontFile> fonts = new FontListApi().parseFontList(json);
        assertEquals(1, fonts.size());
        assertEquals("Good", fonts.get(0).getName());
        // The sub file path is built as CloudFont/<md5>/sub/<fileName>, which is why a md5
        // containing "../" is rejected as well.
        assertTrue(fonts.get(0).getSubFile().getPath().endsWith("CloudFont/abc/sub/Good.ttf"));
        // Text that is not JSON yields an empty list rather than an exception.
        assertEquals(0, new FontListApi().parseFontList("not json").size());
    }

    @Test
    public void findFontsAnswersTheCacheFirstThenTheServer() throws Exception {
        TestHost.server();
        TestHost.device();
        TestHost.idleUntil(() -> !com.cymelia.fantasyfont.fonts.util.SharedPrefsUtil.getString(app, "CHANNEL").isEmpty(), 5000);
        // The cache file sits in the font directory for the resolved "current" locale, the same
        // place findFonts reads from.
        String cache = StorageUtil.getFontDirectory(new FontListApi().resolveLocale("current")) + "/jsonCache.txt";
        FileCacheManager.getInstance().writeCache("{\"data\":[" + String.format(ENTRY, "Cached", "C.ttf", "abc") + "]}", cache);

        final List<List<CloudFontFile>> answers = new ArrayList<>();
        CloudFontQuery.getInstance().findFonts(app, "current", (fonts, e) -> {
            synchronized (answers) {
                answers.add(fonts);
            }
        });
        // The cached answer arrives synchronously, before findFonts returns and without any looper
        // idle; the server's answer comes later as a second call.
        assertEquals(1, answers.size());
        assertEquals("Cached", answers.get(0).get(0).getName());
        TestHost.idleUntil(() -> {
            synchronized (answers) {
                return answers.size() == 2;
            }
        }, 20000);
        // The second answer is the server's list, one entry for each file in TestHost.FONTS.
        assertEquals(TestHost.FONTS.length, answers.get(1).size());
        // The server's list replaced the cache.
        assertTrue(FileCacheManager.getInstance().readCache(cache).contains("DejaVuSans.ttf"));
    }

    @Test
    public void downloadFontSkipsExistingFilesOtherSchemesAndFullStorage() throws Exception {
        TestHost.device();
        final List<String> events = new ArrayList<>();
        DownloadCallback callback = new DownloadCallback() {
            public void onProgress(int id, long pos, long total, int progress) {
            }

            public void onSuccess(int id) {
                events.add("success");
            }

            public void onError(int id, int code, String message) {
                events.add("error " + code);
            }
        };
        CloudFontFile font = new CloudFontFile();
        File sub = new File(app.getExternalCacheDir(), "sub/A.ttf");
        sub.getParentFile().mkdirs();
        font.setSubFile(sub);
        font.setSubURL("ftp://localhost/A.ttf");
        // An ftp URL is ignored: no callback and no download.
        CloudFont.downloadFont(font, callback);
        font.setSubURL("https://localhost:1/A.ttf");
        font.setSize("999999999999");
        // A listed size of about 1 TB exceeds the registered free space, so the download is
        // skipped without a callback, even though the port-1 URL would otherwise fail.
        CloudFont.downloadFont(font, callback);
        TestHost.idleUntil(() -> true, 0);
        assertTrue(events.isEmpty());

        // A failed download calls onError and leaves no partial file.
        font.setSize("10");
        CloudFont.downloadFont(font, callback);
        TestHost.idleUntil(() -> !events.isEmpty(), 10000);
        // A connection failure reports code -1.
        assertEquals("error -1", events.get(0));
        // Neither the target file nor its ".tmp" working file is left behind.
        assertFalse(sub.exists() || new File(sub.getPath() + ".tmp").exists());

        // An existing sub file is not downloaded again.
        assertTrue(sub.createNewFile());
        // With the sub file already present, no request is made, so the event count stays at 1.
        CloudFont.downloadFont(font, callback);
        TestHost.idleUntil(() -> true, 0);
        assertEquals(1, events.size());
    }

    @Test
    public void storageIsLowUnder50MB() {
        File root = Environment.getExternalStorageDirectory();
        // Robolectric's StatFs uses 4096-byte blocks: 12800 blocks is 52,428,800 bytes, exactly 50
        // MiB, so 12799 blocks is low and 12800 is not.
        ShadowStatFs.registerStats(root, 100000, 12799, 12799);
        assertTrue(CloudFont.isStorageLow());
        ShadowStatFs.registerStats(root, 100000, 12800, 12800);
        assertFalse(CloudFont.isStorageLow());
    }
}
