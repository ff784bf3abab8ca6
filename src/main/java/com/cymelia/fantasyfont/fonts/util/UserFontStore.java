/*
 * Keeps one user font path in the shared "config" preferences under the key "user_font_p", through
 * a lazily created singleton.
 */
package com.cymelia.fantasyfont.fonts.util;

import android.content.Context;

public class UserFontStore {

    private static UserFontStore instance;
    private final Context context;
    public static boolean enabled  = true;
    private UserFontStore(Context context) {
        this.context = context;
    }

    public static UserFontStore getInstance(Context context) {
        if(instance ==null){
            // Only the first context passed is stored; later contexts are ignored.
            instance = new UserFontStore(context);
        }
        return instance;
    }

    public static UserFontStore getExistingInstance() {
        // Returns null until getInstance has run once.
        return instance;
    }


    public void saveUserFontPath(String userFontPath) {
        SharedPrefsUtil.putString(context, "user_font_p",userFontPath);
    }
    public String getUserFontPath() {
        // Returns "" when no path has been saved.
        return SharedPrefsUtil.getString(context, "user_font_p");
    }
}
