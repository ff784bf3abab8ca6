// Stand-in for the cptr pull-to-refresh library (not served by any registry), written from the
// app's calls: a header's view of a refresh. a: reset, b: prepare (pull starts), c: refresh
// begins, d: refresh complete.
package com.chanven.lib.cptr;

import com.chanven.lib.cptr.indicator.PtrIndicator;

public interface PtrUIHandler {
    void a(PtrFrameLayout frame);

    void b(PtrFrameLayout frame);

    void c(PtrFrameLayout frame);

    void d(PtrFrameLayout frame);

    void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator indicator);
}
