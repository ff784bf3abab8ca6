/*
 * Holds the library's static settings and queues font downloads. initialize stores the application
 * id and application context. FontListApi later reads them through getPackageName and
 * getApplicationId when it builds a font-list request, so initialize must run before any list
 * request or those getters throw RuntimeException. downloadFont checks storage, skips fonts whose
 * sub file already exists, and hands an HTTP or HTTPS request to a FontDownloader obtained on
 * first use. The language helpers read the default Locale on every call, so a locale change shows
 * up at once.
 */
package com.cymelia.fantasyfont.cloudfont;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CloudFont {
    private static FontDownloader sDownLoader;
    private static Context sApplicationContext;
    private static String sApplicationId;
    /**
     * Both base directories are built once, when the class loads, from the external storage root.
     * FontListApi places each font's sub file and download file under them and drops entries whose
     * paths fall outside.
     */
    final static String cloudFontDir = Environment.getExternalStorageDirectory() + File.separator+"CloudFont" + File.separator;
    final static String fontDownloadDir = Environment.getExternalStorageDirectory() + File.separator+"Fantasyfont" + File.separator+"download"+ File.separator+"fonts" + File.separator;

    private static String sChannel = "coooie";

    private static String sCachedPackageName;

    /**
     * Keeps the application context rather than the one passed in; a null context leaves any
     * earlier context in place while the id is still replaced.
     */
    public static void initialize(Context context, String applicationId) {
        sApplicationId = applicationId;
        if (context != null) {
            sApplicationContext = context.getApplicationContext();
        }
    }

    /**
     * Latin languages are tested first because every entry of latinLanguages also appears in
     * fallbackLanguages: "en" gives {"latin","latin1047"}, "ru" gives {"latin1047","ru"}, "zh"
     * gives {"zh"} and "ja" gives null.
     */
    public static String[] getFallbackLocales(String locale) {
        List latinList = new ArrayList();
        Collections.addAll(latinList, CloudFontQuery.latinLanguages);
        List fallbackList = new ArrayList();
        Collections.addAll(fallbackList, CloudFontQuery.fallbackLanguages);
        if (latinList.contains(locale)) {
            return new String[]{"latin","latin1047"};
        } else if (fallbackList.contains(locale)) {
            return new String[]{"latin1047",locale};
        } else if ("zh".equals(locale)) {
            return new String[]{locale};
        }
        return null;
    }

    private static void checkApplicationId() {
        if (sApplicationId == null) {
            throw new RuntimeException("sApplicationId is null. You must call CloudFont.initialize(context, applicationId) before using the CloudFont library.");
        }
    }

    private static void checkApplicationContext() {
        if (sApplicationContext == null) {
            throw new RuntimeException("sApplicationContext is null. You must call CloudFont.initialize(context, applicationId) before using the CloudFont library.");
        }
    }

    /**
     * Returns the application context's package name while no cached name is set, and throws
     * RuntimeException if initialize never received a context.
     */
    static String getPackageName() {
        if (sCachedPackageName == null) {
            checkApplicationContext();
            return sApplicationContext.getPackageName();
        }
        return sCachedPackageName;
    }

    static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * The key is language, underscore, country, so a default locale of zh with country TW gives
     * "zh_TW", which is in the list.
     */
    static boolean isTraditionalChineseRegion() {
        List list = new ArrayList();
        Collections.addAll(list, CloudFontQuery.traditionalChineseRegions);
        return list.contains(getLanguage() + "_" + getCountry());
    }
    /**
     *
     * @return the cached ApplicationId of library
     */
    static String getApplicationId() {
        checkApplicationId();
        return sApplicationId;
    }
    /**
     * Get the channel set.
     *
     * @return The channel.
     */
    static String getChannel() {
        return sChannel;
    }
    /**
     * Set the channel.
     *
     * @param channel The channel.
     */
    public static void setChannel(String channel) {
        sChannel = channel;
    }
    /**
     * Queue a font, batch download to storage path
     * @param fontFiles The fonts to be downloaded.
     * @param callback Interface for result call back.
     */
    public static void downloadFonts(List<CloudFontFile> fontFiles, DownloadCallback callback) {
        // A null list throws; each entry is queued on its own, so an entry that returns early
        // doesn't stop the rest, but a null entry throws from downloadFont and ends the loop.
        if(fontFiles == null) {
            throw new RuntimeException("List<CloudFontFile> is null. You must call CloudFontQuery.create.getFontFiles(XXX) before using the CloudFont library.");
        }
        for (CloudFontFile fontFile : fontFiles) {
            downloadFont(fontFile, callback);
        }
    }
    /**
     * Queue a font, download to cloud font dir automatic
     * @param fontFile The Font to be downloaded.
     * @param callback Interface for result call back.
     */
    public static void downloadFont(CloudFontFile fontFile, DownloadCallback callback) {
        if (fontFile == null) {
            throw new RuntimeException("CloudFontFile must not be null.");
        }
        // These early returns exit silently and never invoke the callback.
        if(!isExternalStorageMounted()) {
            return;
        }
        // A size that is not a number makes Float.parseFloat throw NumberFormatException out of
        // this method.
        if(fontFile.getSize() != null) {
            if(hasInsufficientSpace(fontFile.getSize())) {
                return;
            }
        }

        File cloudfontFile = fontFile.getSubFile();

        // A file already at the final sub path counts as downloaded, so nothing is queued for it.
        if(cloudfontFile.exists()) return;

        if (sDownLoader == null) {
            sDownLoader = FontDownloader.getInstance();
        }

        String subURL = fontFile.getSubURL();
        // The sub URL is preferred; the main URL is used only when the sub URL is null or empty.
        Uri downloadUri = Uri.parse(TextUtils.isEmpty(subURL) ? fontFile.getURL() : subURL);

        Log.v("tra_font", "syncWords url : " + downloadUri);

        // The download targets the sub path plus ".tmp", so a partial file does not satisfy the
        // existence check above.
        Uri destinationUri = Uri.parse(cloudfontFile.getAbsolutePath()+".tmp");
        final String scheme = downloadUri.getScheme();
        if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
            DownloadRequest request = new DownloadRequest(downloadUri);
            request.setDestination(destinationUri);
            request.setPriority(DownloadRequest.DownloadPriority.IMMEDIATE);

            if(callback != null) request.setCallback(callback);
            sDownLoader.enqueue(request);
        } else {
            CloudFontLog.logError("Can only download HTTP/HTTPS URIs: " + downloadUri);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private static long getAvailableStorageBytes() {
        long availableStorageBytes = 0L;
        try {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Each factor is cast to long before multiplying so large volumes don't overflow int;
            // an IllegalArgumentException from StatFs leaves the result at 0, which makes
            // isStorageLow return true.
            availableStorageBytes = (long) statFs.getBlockSize() * (long) statFs.getAvailableBlocks();
        }catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return availableStorageBytes;
    }
    /**
     * indicate space limited available for download
     */
    public static boolean isStorageLow() {
        long availableStorageBytes = getAvailableStorageBytes();

        // 50 * 1024 * 1024 = 52,428,800 bytes, computed in int and then widened.
        return availableStorageBytes < (long) (50 * 1024 * 1024);//50MB
    }

    private static boolean hasInsufficientSpace(String neededSpaceString) {
        // Both sides are compared in whole kibibytes: a size of "2048000" gives 2000, and
        // 10,240,000 available bytes give 10000, so 2000 > 10000 is false and the download goes
        // ahead. Sizes under 1024 bytes truncate to 0 and never count as too large.
        long neededSpaceBytes = (long) (Float.parseFloat(neededSpaceString) / 1024.0f);//FileSize downloaded
        long availableStorageBytes = getAvailableStorageBytes();

        return neededSpaceBytes > availableStorageBytes / 1024;
    }
}
