/*
 * Converts density-independent sizes to pixels using the context's display density.
 */
package com.cymelia.fantasyfont.fonts.util;

import android.content.Context;

public class DisplayUtils {
    /**
     * Rounds to the nearest pixel: 10dp at density 3 gives 30 px.
     */
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds: 1.5dp at density 1.5 gives 2.25 + 0.5, so 2 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
