// Stand-in for the cptr pull-to-refresh library (not served by any registry), written from the
// app's calls: the header's current (k) and last (j) pull position in pixels.
package com.chanven.lib.cptr.indicator;

public class PtrIndicator {
    private int currentPos;
    private int lastPos;

    public void moveTo(int pos) {
        lastPos = currentPos;
        currentPos = pos;
    }

    public int k() {
        return currentPos;
    }

    public int j() {
        return lastPos;
    }
}
