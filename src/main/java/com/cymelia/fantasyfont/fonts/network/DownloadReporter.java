/*
 * Reports a font download to a backend over HTTPS. One process-wide instance comes from
 * getInstance, and each confirmDownload call builds a JSON body on a new background thread. It
 * posts that body with a client from HttpClientFactory, printing and dropping any error.
 */
package com.cymelia.fantasyfont.fonts.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cymelia.fantasyfont.fonts.application.FontsApplication;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 后台事件上报管理
 */
public class DownloadReporter {
    private static DownloadReporter instance;
    private final Context context;

    /**
     * The first call creates the instance with its Context; later calls return that instance and
     * ignore their argument.
     */
    public static DownloadReporter getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadReporter(context);
        }
        return instance;
    }

    private DownloadReporter(Context context) {
        this.context = context;
    }

    /**
     * 请求后台
     */
    public void confirmDownload(final String fontName, final String fontId, final String isFromPortal) {
        new Thread() {
            @Override
            public void run() {
                // A null or empty fontName makes the thread end without sending anything.
                if (!TextUtils.isEmpty(fontName)) {
                    // The base URL is the system property fantasyfont.server when set, else the
                    // built-in default.
                    HttpPost httpPost = new HttpPost(System.getProperty("fantasyfont.server", "https://font.example") + "/osFont/api/confirmDownload");
                    String isDownloadStatus = "0";
                    // isDownload inverts isFromPortal: "0" gives "1", while "1", null or anything
                    // else gives "0".
                    if ("0".equals(isFromPortal)) {
                        isDownloadStatus = "1";
                    } else {
                        isDownloadStatus = "0";
                    }
                    JSONObject json = new JSONObject();
                    try {
                        json.put("fontName", fontName);
                        // Android's JSONObject.put drops the key for a null value, so a null
                        // fontId or region is left out of the body.
                        json.put("id", fontId);
                        json.put("region", FontsApplication.getRegion());
                        json.put("isDownload", isDownloadStatus);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        httpPost.addHeader("Content-Type", "application/json");
                        String str = json.toString();
                        Log.i("tra_font", "JSON:  = " + str);
                        StringEntity stringEntity = new StringEntity(str, "UTF-8");
                        stringEntity.setContentType("text/json");
                        stringEntity.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
                        httpPost.setEntity(stringEntity);
                        HttpClient httpclient = HttpClientFactory.createClient();
                        int resCode = 0;
                        try {
                            // An IllegalArgumentException from execute is caught here and I/O
                            // failures by the outer catch, so a failed request is printed, not
                            // thrown.
                            HttpResponse response = httpclient.execute(httpPost);
                            resCode = response.getStatusLine().getStatusCode();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}
