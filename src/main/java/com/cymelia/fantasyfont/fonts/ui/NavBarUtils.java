/*
 * Both methods look framework resources up by name at runtime, falling back to false or 0 when a
 * device doesn't define them.
 */
package com.cymelia.fantasyfont.fonts.ui;

import android.content.Context;
import android.content.res.Resources;

/**
 * Reads the system's navigation bar settings, so a bottom bar can stay clear of it.
 */
public class NavBarUtils {
    public static boolean hasNavBar(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        // getIdentifier returns 0 for an unknown name; the check avoids a
        // Resources.NotFoundException.
        return id != 0 && res.getBoolean(id);
    }

    public static int getNavBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        // In pixels; independent of hasNavBar, so a height can come back even when that reports
        // false.
        return id != 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
