/*
 * A Path that records one pen stroke at a time. press starts a stroke with a zero-length segment,
 * move extends it, and release ends it. Each returns false when called out of that order.
 */
package jp.co.telvezo.ore1.host.widget;

import android.graphics.Path;

public class PenPath extends Path {
    private boolean mPressing = false;

    public boolean press(int x, int y) {
        if (mPressing) { return false; }
        mPressing = true;
        moveTo(x, y);
        lineTo(x, y);
        return true;
    }

    public boolean move(int x, int y) {
        if (!mPressing) { return false; }
        lineTo(x, y);
        return true;
    }

    public boolean release(int x, int y) {
        if (!mPressing) { return false; }
        lineTo(x, y);
        mPressing = false;
        return true;
    }
}
