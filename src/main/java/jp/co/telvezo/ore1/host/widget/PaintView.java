/*
 * Hosts an IPaintViewCanvas inside a View that redraws on a polling loop. attach adds the view to
 * a ViewGroup and starts a task that runs every update interval; it invalidates the view only when
 * the canvas reports itself dirty, then clears that flag. detach cancels the task and removes the
 * view. On each draw, the view works out how far it has moved on screen since the previous draw
 * and passes that shift to the canvas as a translation matrix.
 */
package jp.co.telvezo.ore1.host.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;

public class PaintView extends View {
    private final int[] mLocationPrev = new int[]{0, 0};
    private final int[] mLocationCurr = new int[]{0, 0};
    private final Matrix mMatrix = new Matrix();
    private final IPaintViewCanvas mCanvas;
    private final long mUpdateIntervalMillis;
    private ViewGroup mViewGroup = null;
    /**
     * Reschedules itself until detach clears mViewGroup. The null check stops a run that was
     * already queued from continuing after detach.
     */
    private final Runnable mTask = new Runnable() {
        @Override
        public void run() {
            if (mViewGroup == null) { return; }
            if (mCanvas.isDirty()) {
                invalidate();
                mCanvas.setDirty(false);
            }
            postDelayed(mTask, mUpdateIntervalMillis);
        }
    };

    public PaintView(Context context, IPaintViewCanvas canvas, long updateIntervalMillis) {
        super(context);
        if (canvas == null) { throw new IllegalArgumentException("canvas must be not null."); }
        this.mCanvas = canvas;
        this.mUpdateIntervalMillis = updateIntervalMillis;
    }

    public boolean attach(ViewGroup viewGroup) {
        if (viewGroup == null) { throw new IllegalArgumentException("viewGroup must be not null."); }
        // A view that is already attached returns false rather than being added to a second
        // parent.
        if (mViewGroup != null) { return false; }
        viewGroup.addView(this);
        mViewGroup = viewGroup;
        // Runs the first poll at once; after that the task keeps posting itself with postDelayed.
        mTask.run();
        return true;
    }

    public boolean detach() {
        if (mViewGroup == null) { return false; }
        removeCallbacks(mTask);
        mViewGroup.removeView(this);
        mViewGroup = null;
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateMatrixToScreenCoordinates();
        mCanvas.draw(canvas, mMatrix);
    }

    /**
     * Example: the previous location is (0,0) and the view is now at (10,20). The matrix
     * translates by (10,20), and (10,20) becomes the new reference. The next draw at the same
     * place resets the matrix to identity.
     */
    private void updateMatrixToScreenCoordinates() {
        getLocationOnScreen(mLocationCurr);
        if ((mLocationCurr[0] == mLocationPrev[0]) && (mLocationCurr[1] == mLocationPrev[1])) {
            mMatrix.reset();
        } else {
            mMatrix.setTranslate(mLocationCurr[0] - mLocationPrev[0],
                    mLocationCurr[1] - mLocationPrev[1]);
            mLocationPrev[0] = mLocationCurr[0];
            mLocationPrev[1] = mLocationCurr[1];
        }
    }
}
