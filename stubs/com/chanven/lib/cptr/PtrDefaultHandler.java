// Stand-in for the cptr pull-to-refresh library (not served by any registry), written from the
// app's calls.
package com.chanven.lib.cptr;

import android.view.View;

/**
 * Unlike the library, this stub has no default checkCanDoRefresh.
 */
public abstract class PtrDefaultHandler implements PtrHandler {
    /**
     * A pull may start only while the content is scrolled to its top.
     */
    public static boolean checkContentCanBePulledDown(PtrFrameLayout frame, View content, View header) {
        return content != null && !content.canScrollVertically(-1);
    }
}
