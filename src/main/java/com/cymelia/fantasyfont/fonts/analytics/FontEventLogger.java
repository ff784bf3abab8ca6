/*
 * Sends font download, font apply and font-list dropdown events to Firebase Analytics through one
 * shared instance. getInstance stores the caller's Context in a static field, and every log call
 * uses whichever context was stored last. getInstance must therefore be called before any logging.
 */
package com.cymelia.fantasyfont.fonts.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FontEventLogger {
    private static Context context;

    private static final FontEventLogger instance = new FontEventLogger();


    public static FontEventLogger getInstance(Context ctx) {
        // Each call replaces the stored context, so the most recent caller's context is used for
        // all later events.
        context = ctx;
        return instance;
    }


    private FontEventLogger() {
    }

    /**
     * The font id is sent under the "fontId" key, and a null id is stored as a null value.
     */
    public void logFontDownload(String fontId) {
        Bundle bundle = new Bundle();
        bundle.putString("fontId", fontId);
        FirebaseAnalytics.getInstance(context).logEvent("FontDownload", bundle);
    }

    public void logFontApply(String fontId) {
        Bundle bundle = new Bundle();
        bundle.putString("fontId", fontId);
        FirebaseAnalytics.getInstance(context).logEvent("FontApply", bundle);
    }

    public void logFontListDropdown() {
        Bundle bundle = new Bundle();
        // This event carries only the standard ITEM_NAME parameter, whose value repeats the event
        // name.
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "FontListDropdown");
        FirebaseAnalytics.getInstance(context).logEvent("FontListDropdown", bundle);
    }

}
