/*
 * Lazily created singleton with one query; the answer depends only on the Context passed in, so
 * any Context of this app gives the same package name.
 */
package com.cymelia.fantasyfont.fonts.skin;

import android.content.Context;

/**
 * Names the package whose resources hold the app's strings: the app's own package.
 */
public class SkinManager {
    private static SkinManager instance;

    public static synchronized SkinManager getInstance() {
        if (instance == null) {
            instance = new SkinManager();
        }
        return instance;
    }

    private SkinManager() {
    }

    public String getSkinPackageName(Context context) {
        return context.getPackageName();
    }
}
