/*
 * Static helpers for fonts: which font file is applied now, whether a path is a usable .ttf, and
 * how to turn any Drawable into a Bitmap.
 */
package com.cymelia.fantasyfont.fonts.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

public class FontUtils {
    private static final String DEFAULT_FONT = "Roboto-Regular.ttf";

    /**
     * The file name of the applied font, from the path UserFontStore saved; the default font's
     * name when none is saved. Never empty, since callers test file names with contains().
     */
    public static String getCurrentFontName() {
        // getExistingInstance may give null before the store is set up; that case falls back to
        // the default name rather than failing.
        UserFontStore store = UserFontStore.getExistingInstance();
        String path = store == null ? null : store.getUserFontPath();
        if (TextUtils.isEmpty(path)) {
            return DEFAULT_FONT;
        }
        String name = new File(path).getName();
        // Example: /sdcard/Fonts/a.ttf gives a.ttf; the path "/" gives an empty name and so the
        // default.
        return name.isEmpty() ? DEFAULT_FONT : name;
    }

    public static String getFontFileName(File file) {
        return file.getName();
    }

    /**
     * A file worth checking as a downloaded font: an existing file with a .ttf name.
     */
    public static boolean isValidFontFile(String path) {
        // The suffix test ignores case, so A.TTF passes and .otf does not; Locale.ROOT keeps the
        // lowercasing the same in every locale.
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".ttf") && new File(path).isFile();
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // The drawable's own bitmap is returned, shared with it rather than copied.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables such as colors report -1; clamping to 1 keeps createBitmap from throwing on
        // sizes of zero or less.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable paints into an empty area.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
