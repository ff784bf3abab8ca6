/*
 * Forwards messages to android.util.Log under the single tag "CloudFont", at verbose, info or
 * error level, optionally with a throwable.
 */
package com.cymelia.fantasyfont.cloudfont;

import android.util.Log;

class CloudFontLog {
    private static final String TAG = "CloudFont";

    public static void logVerbose(String msg) {
        Log.v(TAG, msg);
    }

    public static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }

    public static void logError(String msg, Throwable throwable) {
        Log.e(TAG, msg, throwable);
    }
}
