/*
 * Fetches the font list from the font server, caches the raw JSON and turns it into CloudFontFile
 * objects. loadFontList posts a request built from CloudFont's settings, writes the response to
 * jsonCache.txt under the directory for resolveLocale's result, and then parses it. parseFontList
 * parses a cached string the same way and also updates the user font path in UserFontStore. Each
 * entry's local paths are checked to stay inside the two CloudFont base directories before the
 * entry is kept.
 */
package com.cymelia.fantasyfont.cloudfont;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.cymelia.fantasyfont.fonts.storage.StorageUtil;
import com.cymelia.fantasyfont.fonts.util.FileCacheManager;
import com.cymelia.fantasyfont.fonts.util.Sha256Util;
import com.cymelia.fantasyfont.fonts.util.UserFontStore;

public class FontListApi {
    private final FileCacheManager fileCache = FileCacheManager.getInstance();


    /**
     * Returns null when requestFontList returned null, and an empty list when the response has no
     * usable "data" entries.
     */
    protected List<CloudFontFile> loadFontList(Context context, final String locale) throws IOException, JSONException {
        String json = requestFontList(locale);
        // Uses the same resolved-locale directory and file name as CloudFontQuery.findFonts, so
        // the next findFonts call reads this response.
        String filePath = StorageUtil.getFontDirectory(resolveLocale(locale)) + File.separator + "jsonCache.txt";

        fileCache.writeCache(json, filePath);

        if(json != null) {

            List<CloudFontFile> list;

            JSONObject jsonObject = parseJson(json);//parseJsonObject
            list = parseFontArray(jsonObject);//parseArray
            if(list.size() > 0) {
                return list;
            }else{
                return new ArrayList<CloudFontFile>();
            }
        }
        return null;
    }

    /**
     * Returns null only for a null string; otherwise it returns a list, possibly empty. Before
     * returning, it makes sure UserFontStore holds a path, saving "Roboto-Regular.ttf" when the
     * stored one is empty.
     */
    public List<CloudFontFile> parseFontList(String json) throws JSONException {

        if(json != null) {

            List<CloudFontFile> list;

            JSONObject jsonObject = parseJson(json);//parseJsonObject
            list = parseFontArray(jsonObject);//parseArray

            // font holds the path read before any default is saved; the loop below compares file
            // hashes against this value.
            String font = UserFontStore.getExistingInstance().getUserFontPath();

            if(TextUtils.isEmpty(font)) {
                UserFontStore.getExistingInstance().saveUserFontPath("Roboto-Regular.ttf");
            }

            String savedFont = UserFontStore.getExistingInstance().getUserFontPath();

            boolean isDefaultFont = (savedFont == null || savedFont.isEmpty());

            if(isDefaultFont) {
                // For each font whose file exists on disk, it computes the file's SHA-256, stores
                // it as the font hash, and saves that file's path as the user font when the hash
                // equals font.
                for(int i =0 ;i<list.size();i++) {
                    CloudFontFile fontFile = list.get(i);
                    if (fontFile.exists()) {
                        fontFile.setFontHash(Sha256Util.computeFileSha256(fontFile.getFile().getAbsolutePath()));
                        if(fontFile.getFontHash().equals(font)){
                            UserFontStore.getExistingInstance().saveUserFontPath(fontFile.getFile().getAbsolutePath());
                        }
                    }
                }
            }

            if(list.size() > 0) {
                return list;
            }else{
                return new ArrayList<CloudFontFile>();
            }
        }
        return null;
    }

    /**
     * The four keywords are matched against the argument; after that the device language, not the
     * argument, decides. "all" or any string containing "all" gives "", and "latin" gives
     * "latin,latin1047". With the device in "en" any other argument gives "latin,latin1047", and
     * with "ru" it gives "latin1047,ru". With "zh" in region TW, "current" gives "zh_TW" while
     * "ja" is returned unchanged. A null argument throws NullPointerException.
     */
    public String resolveLocale(String locale) {
        if (locale.equals("all")) {
            return "";
        } else if (locale.contains("all")) {
            return "";
        } else if (locale.equals("latin")) {
            return "latin,latin1047";
        } else if (locale.equals("latin1047")) {
            return "latin1047";
        }

        CloudFontLog.logInfo("defalut = " + locale);
        List<String> latinList = new ArrayList<>();
        Collections.addAll(latinList, CloudFontQuery.latinLanguages);

        List<String> fallbackList = new ArrayList<>();
        Collections.addAll(fallbackList, CloudFontQuery.fallbackLanguages);

        if (latinList.contains(CloudFont.getLanguage())) {
            return "latin,latin1047";
        } else if (fallbackList.contains(CloudFont.getLanguage())) {
            return "latin1047," + CloudFont.getLanguage();
        } else if ("current".equals(locale)) {
            if(CloudFont.isTraditionalChineseRegion()) {
                return CloudFont.getLanguage() + "_" + CloudFont.getCountry();
            } else {
                return CloudFont.getLanguage();
            }
        } else {
            return locale;
        }
    }

    /**
     * Returns the body only for status 200; any other status, and IO, parse or other exceptions
     * during the exchange, are logged and give null. The RuntimeException thrown by CloudFont's
     * getters when initialize wasn't called is not caught here and propagates.
     */
    String requestFontList(String locale) throws IOException {
        CloudFontLog.logInfo("locale = " + locale + " language = " + CloudFont.getLanguage() + " country = " + CloudFont.getCountry());

        // The base address comes from the system property "fantasyfont.server", falling back to
        // the built-in https address, and it must use https because createHttpClient registers
        // only that scheme.
        HttpPost httppost = new HttpPost(System.getProperty("fantasyfont.server", "https://api.fontservice.example") + "/osFont/api/getApiFontList");
        JSONObject parameters = new JSONObject();

        try {
            parameters.put("region", CloudFont.getLanguage());
            parameters.put("packagename",CloudFont.getPackageName());
            parameters.put("packagesecret",CloudFont.getApplicationId());
            parameters.put("channel", CloudFont.getChannel());
            parameters.put("font_domain", "0");
        }catch (JSONException e) {
            CloudFontLog.logInfo(e.toString());
            e.printStackTrace();
        }

        httppost.addHeader("Content-Type", "application/json");

        String params = parameters.toString();
        CloudFontLog.logInfo("JSON:  = " + params);
        StringEntity paramEntity = new StringEntity(params);
        paramEntity.setContentType("text/json");
        paramEntity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        httppost.setEntity(paramEntity);

        try
        {
            String source = null;  //返回结果
            HttpClient httpClient = createHttpClient();
            // These 20-second values on the client's params replace the 10-second timeouts set in
            // createHttpClient.
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
            try
            {
                HttpResponse httpRespone = httpClient.execute(httppost);  //发出https命令，并获取返回结果
                if(httpRespone.getStatusLine().getStatusCode() == 200)
                {
                    source = EntityUtils.toString(httpRespone.getEntity());
                    CloudFontLog.logInfo("source 1 = " + source);
                }else{
                    CloudFontLog.logInfo("source 2 = " + EntityUtils.toString(httpRespone.getEntity()));
                }
            }catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            return source;
        }catch (IOException e) {
            CloudFontLog.logInfo("exception " + e.toString());
            e.printStackTrace();
        }catch (ParseException e) {
            CloudFontLog.logInfo("exception " + e.toString());
            e.printStackTrace();
        }catch (Exception e) {
            CloudFontLog.logInfo("exception " + e.toString());
        }
        return null;
    }

    private HttpClient createHttpClient() {
        SSLSocketFactory sf = null;

        try {
            // Default factory verifies server certificates and host names
            sf = SSLSocketFactory.getSocketFactory();
        } catch (final Exception e) {
            Log.e("tra_font",e.toString());
        }

        SchemeRegistry registry = new SchemeRegistry();
        // Only "https" on port 443 is registered, so this client cannot open plain http
        // connections.
        registry.register(new Scheme("https", sf, 443));

        BasicHttpParams http_params=new BasicHttpParams();
        int connectTimeOut=10000;
        int readTimeOut=10000;
        HttpConnectionParams.setConnectionTimeout(http_params, connectTimeOut);
        HttpConnectionParams.setSoTimeout(http_params, readTimeOut);
        HttpConnectionParams.setSocketBufferSize(http_params, 8192);

        // A new connection manager and client are built for every request, since requestFontList
        // calls this method each time.
        ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(http_params, registry);

        DefaultHttpClient httpClient = new DefaultHttpClient(ccm, http_params);

        return httpClient;
    }

    private List<CloudFontFile> parseFontArray(JSONObject content) throws JSONException {
        List<CloudFontFile> cloudFontList = new ArrayList<>();
        // A missing or empty "data" array, including the empty object parseJson returns for bad
        // JSON, yields an empty list; non-object entries are skipped and entries rejected by
        // parseFontFile are dropped.
        JSONArray resultArr = content.optJSONArray("data");

        if(resultArr != null && resultArr.length() != 0) {
            for(int i=0; i<resultArr.length(); i++) {
                if(resultArr.optJSONObject(i)!=null) {
                    // A JSONException from a missing field propagates and abandons the whole list,
                    // not just this entry.
                    CloudFontFile cloudFontFile = parseFontFile(resultArr.getJSONObject(i));
                    if (cloudFontFile != null) {
                        cloudFontList.add(cloudFontFile);
                    }
                }
            }
        }
        return cloudFontList;
    }

    private CloudFontFile parseFontFile(JSONObject JsonFont) throws JSONException {
        CloudFontFile cf = new CloudFontFile();

        cf.setName(getJsonString(JsonFont, "fontName"));
        cf.setFileName(getJsonString(JsonFont, "fileName"));
        cf.setVersion(getJsonString(JsonFont, "fontVersion"));
        cf.setURL(getJsonString(JsonFont,"filePath"));
        cf.setSampleURL(getJsonString(JsonFont,"samplePath"));
        // "filePath" feeds both the main and the sub URL, so downloadFont downloads from it either
        // way.
        cf.setSubURL(getJsonString(JsonFont, "filePath"));
        cf.setMD5(getJsonString(JsonFont, "md5"));
        cf.setSize(getJsonString(JsonFont,"size"));
        cf.setLocale(getJsonString(JsonFont, "language"));

        // The server's "language" value is overwritten by the device language, which then names
        // the download subdirectory. For example, device "de", fileName "A.ttf" and md5 "m1" give
        // fontDownloadDir + "de/A.ttf" and cloudFontDir + "m1/sub/A.ttf".
        cf.setLocale(CloudFont.getLanguage());

        File subFile = new File(CloudFont.cloudFontDir + cf.getMD5() + "/sub/" + cf.getFileName());
        File fontFile = new File(CloudFont.fontDownloadDir + cf.getLocale() + "/" + cf.getFileName());
        // A fileName or md5 such as "../../x.ttf" resolves outside its base directory, so the
        // entry is dropped by returning null.
        if (!isInsideDirectory(subFile, CloudFont.cloudFontDir)
                || !isInsideDirectory(fontFile, CloudFont.fontDownloadDir)) {
            CloudFontLog.logError("Invalid font file path: " + cf.getFileName());
            return null;
        }

        cf.setSubFile(subFile);

        // recommend and id are read after the path check, so a rejected entry never needs those
        // keys, while an accepted entry still throws if either is missing.
        cf.setRecommend(getJsonString(JsonFont, "recommend"));

        cf.setId(getJsonString(JsonFont, "id"));

        cf.setFile(fontFile);
        return cf;
    }

    private static boolean isInsideDirectory(File file, String baseDir) {
        try {
            // The trailing separator stops a sibling directory such as "CloudFontX" from passing
            // as inside "CloudFont"; an IOException while resolving the path counts as outside.
            String basePath = new File(baseDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
    //字符串转换成JsonObject
    private JSONObject parseJson(String json) {
        // Invalid JSON is logged and replaced with an empty object, so callers get an empty list
        // rather than a JSONException.
        JSONObject object;
        try {
            object = new JSONObject(json);
            return object;
        } catch (JSONException e) {
            Log.e("tra_font",e.toString());
        }
        return new JSONObject();
    }

    private String getJsonString(JSONObject JsonFont, String key) throws JSONException {
        // getString throws JSONException when the key is absent and turns non-string values such
        // as numbers into text.
        return JsonFont.getString(key);
    }
}
