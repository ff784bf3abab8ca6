// Stand-in for the cptr pull-to-refresh library (not served by any registry), written from the
// app's calls: the header's current and last pull position in pixels.
package com.chanven.lib.cptr.indicator;

public class PtrIndicator {
    private int currentPos;
    private int lastPos;

    public void moveTo(int pos) {
        lastPos = currentPos;
        currentPos = pos;
    }

    public int getCurrentPosY() {
        return currentPos;
    }

    public int getLastPosY() {
        return lastPos;
    }
}
