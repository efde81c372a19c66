/*
 * Draws the operator's cursor as an overlay that reappears at full opacity on each move and then
 * fades out. move may be called from any thread and only records the latest position under mLock.
 * mUpdateTask runs on mHandler every mUpdateIntervalMillis, applies any pending move, and
 * schedules itself again. start posts the first run, stop cancels the pending run and posts
 * removal of the overlay, so the view is only changed on the handler's thread.
 */
package jp.co.telvezo.ore1.host.widget;

import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;

import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.android.view.floating.FloatingViewParams;

/**
 * オペレータのカーソルを画面の上に重ねて表示します。移動のたびに濃く表示し、fadeOutMillis で消えていきます。
 */
public class FloatingCursorView implements IInputView {

    private final FloatingViewManager mManager;
    private final View mRoot;
    private final View mCursor;
    private final Handler mHandler;
    private final long mUpdateIntervalMillis;
    private final long mFadeOutMillis;
    /**
     * Guards mStarted, mMoved, mX and mY, which are shared between move callers and the handler
     * thread.
     */
    private final Object mLock = new Object();
    private boolean mStarted = false;
    /**
     * Set by move and cleared by the update task. Several moves within one interval are merged, so
     * moves to (10,10) and then (20,20) produce a single update at (20,20).
     */
    private boolean mMoved = false;
    private int mX = 0;
    private int mY = 0;

    private final Runnable mUpdateTask = new Runnable() {
        @Override
        public void run() {
            synchronized (mLock) {
                if (mMoved) {
                    mMoved = false;
                    FloatingViewParams params = params(mX, mY);
                    // updateView fails while the view is not yet on screen, for example on the
                    // first move after start or after a removal, so the view is added instead.
                    if (!mManager.updateView(mRoot, params)) {
                        mManager.addView(mRoot, params);
                    }
                    // A new fade animation is started on each applied move, which restarts the
                    // fade from full opacity. setFillAfter keeps the cursor invisible once the
                    // fade ends, instead of snapping back.
                    AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                    fadeOut.setDuration(mFadeOutMillis);
                    fadeOut.setFillAfter(true);
                    mCursor.startAnimation(fadeOut);
                }
            }
            // Rescheduled outside the lock and on every run, even when nothing moved. The loop
            // only ends when stop removes the pending callback.
            mHandler.postDelayed(mUpdateTask, mUpdateIntervalMillis);
        }
    };

    private final Runnable mRemoveTask = new Runnable() {
        @Override
        public void run() {
            // The animation is cleared before removal so that a fade left from setFillAfter does
            // not stay on the view if it is added again.
            mCursor.clearAnimation();
            mManager.removeView(mRoot);
        }
    };

    public FloatingCursorView(FloatingViewManager manager, View root, View cursor, Handler handler,
                              long updateIntervalMillis, long fadeOutMillis) {
        mManager = manager;
        mRoot = root;
        mCursor = cursor;
        mHandler = handler;
        mUpdateIntervalMillis = updateIntervalMillis;
        mFadeOutMillis = fadeOutMillis;
    }

    private static FloatingViewParams params(int x, int y) {
        return new FloatingViewParams().setGravity(Gravity.LEFT | Gravity.TOP).setNoLimitAllowed(true)
                .setPosition(x, y);
    }

    @Override
    public boolean start() {
        synchronized (mLock) {
            // A second start while started returns false and does not post a second update loop.
            if (mStarted) {
                return false;
            }
            mStarted = true;
        }
        return mHandler.post(mUpdateTask);
    }

    @Override
    public boolean stop() {
        synchronized (mLock) {
            if (!mStarted) {
                return false;
            }
            mStarted = false;
        }
        // Removing the pending update before posting the removal keeps a late update from adding
        // the view back after stop.
        mHandler.removeCallbacks(mUpdateTask);
        return mHandler.post(mRemoveTask);
    }

    @Override
    public boolean close() {
        // stop's result is ignored, so close returns true even when the view was never started.
        stop();
        return true;
    }

    @Override
    public boolean move(int x, int y) {
        synchronized (mLock) {
            // Moves before start or after stop are dropped and return false.
            if (!mStarted) {
                return false;
            }
            mX = x;
            mY = y;
            mMoved = true;
        }
        return true;
    }
}
