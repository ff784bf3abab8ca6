// Stand-in for the cptr pull-to-refresh library (not served by any registry), written from the
// app's calls: the app's part of a refresh.
package com.chanven.lib.cptr;

import android.view.View;

public interface PtrHandler {
    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    void onRefreshBegin(PtrFrameLayout frame);
}
