/*
 * Answers font-list queries for a locale, serving a cached server response first and then
 * refreshing it from the network. findFonts reads jsonCache.txt in the directory for the resolved
 * locale and hands cached fonts to the callback at once. It then starts a worker thread that calls
 * FontListApi.loadFontList, which also rewrites that cache. The language arrays here are shared
 * with CloudFont and FontListApi for locale fallback.
 */
package com.cymelia.fantasyfont.cloudfont;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

import com.cymelia.fantasyfont.fonts.storage.StorageUtil;
import com.cymelia.fantasyfont.fonts.util.FileCacheManager;
import com.cymelia.fantasyfont.fonts.util.StorageChecker;

public class CloudFontQuery {
    /**
     * Every entry here also appears in fallbackLanguages, so the shown callers test this array
     * first.
     */
    static final String[] latinLanguages = new String[]{"om", "en", "in", "ms", "cs", "de", "es",
            "tl", "fr", "it", "hu", "nl", "pt", "ro", "vi", "tr", "fil"};
    static final String[] fallbackLanguages = new String[]{"ru", "uk", "be", "bg", "sr", "el", "om",
            "en", "in", "ms", "cs", "de", "es", "tl", "fr", "it", "hu", "nl", "pt", "ro", "vi", "tr",
            "fil", "lv", "sw"};
    /**
     * Matched against the default locale's language and country joined by an underscore.
     */
    public static final String[] traditionalChineseRegions = new String[] {"zh_TW", "zh_HK", "my_ZG"};

    private static CloudFontQuery sSingleton;

    private final FontListApi fontListApi = new FontListApi();

    private final FileCacheManager fileCache = FileCacheManager.getInstance();


    /**
     * The single instance is created on the first call and reused afterwards.
     */
    public static CloudFontQuery getInstance() {
        if (sSingleton == null) {
            sSingleton = new CloudFontQuery();
        }
        return sSingleton;
    }

    private CloudFontQuery() {}

    /**
     * The callback can run on the caller's thread and on a worker thread; with a cache present it
     * runs twice, first with the cached list and then with the fresh one. Failures while reading
     * or parsing the cache reach the callback on the caller's thread with a null list.
     */
    public void findFonts(final Context context, final String locale, final FindCallback callback) {
        checkNotEmpty("locale", locale);
        checkCallback(callback);

        try {
            String filePath = StorageUtil.getFontDirectory(fontListApi.resolveLocale(locale)) + File.separator + "jsonCache.txt";
            String cache = fileCache.readCache(filePath);
            Log.i("tra_font", "cache : " + cache);
            // With low storage the cache is read but not used; the list comes only from the
            // network, and errors reach the callback.
            if (StorageChecker.getInstance().isLowStorage()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // loadFontList returns null when the request fails or the status isn't
                            // 200, so the callback can receive both a null list and a null error.
                            callback.onFontsLoaded(fontListApi.loadFontList(context, locale), null);
                        } catch (IOException e) {
                            e.printStackTrace();
                            callback.onFontsLoaded(null, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFontsLoaded(null, e);
                        }
                    }
                }).start();
            }else if (cache != null) {
                List<CloudFontFile> fontFiles = fontListApi.parseFontList(cache);
                callback.onFontsLoaded(fontFiles, null);
                // Refresh errors are only printed here, so a caller that already got the cached
                // list isn't sent an error afterwards.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onFontsLoaded(fontListApi.loadFontList(context, locale), null);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onFontsLoaded(fontListApi.loadFontList(context, locale), null);
                        } catch (IOException e) {
                            e.printStackTrace();
                            callback.onFontsLoaded(null, e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFontsLoaded(null, e);
                        }
                    }
                }).start();
            }
        }catch (IOException e) {
            e.printStackTrace();
            callback.onFontsLoaded(null, e);
        }catch (JSONException e) {
            e.printStackTrace();
            callback.onFontsLoaded(null, e);
        }

    }

    private void checkCallback(FindCallback callback) {
        if(callback == null) {
            throw new IllegalArgumentException("Arguments(FindCallback) must not be null.");
        }
    }

    /**
     * Null and empty values are both rejected before any cache or network work starts.
     */
    private void checkNotEmpty(String key, String value) {
        if(value == null) {
            throw new IllegalArgumentException("Arguments(" + key + ") must not be null.");
        }
        if("".equals(value)) {
            throw new IllegalArgumentException("Arguments(" + key + ") must not be \"\".");
        }
    }

}
