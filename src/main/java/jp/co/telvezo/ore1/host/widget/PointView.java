/*
 * Shows one of several marker views at a point inside a PointViewContainer, choosing the view by
 * form index. show, hide and move only record the wanted state under a lock and set mNeedsUpdate.
 * The actual container changes happen on the Handler's thread, in a task that start posts and that
 * repeats every update interval, applying the latest state at most once per tick. Rapid calls
 * within one interval therefore merge into a single container update. stop posts a task that
 * removes all the views and cancels the polling.
 */
package jp.co.telvezo.ore1.host.widget;

import android.os.Handler;
import android.view.View;

public class PointView implements IPointView {
    /**
     * At the default of 40 ms there are 25 polls per second. The constructor accepts 1 to 1000 ms.
     */
    public static final long UPDATE_INTERVAL_MILLIS_DEFAULT = 40;
    public static final long UPDATE_INTERVAL_MILLIS_MAXIMUM = 1000;
    private final PointViewContainer mContainer;
    private final View[] mViews;
    private final Handler mHandler;
    private final long mUpdateIntervalMillis;
    private final Object mLock = new Object();
    private boolean mHasStarted = false;
    private boolean mNeedsUpdate = false;
    /**
     * Wanted visibility. mForm, mX and mY hold the wanted marker and position, with -1 meaning
     * none has been set yet.
     */
    private boolean mVisibled = false;
    private int mForm = -1;
    private int mX = -1;
    private int mY = -1;
    /**
     * The marker currently in the container. Only showImpl and hideImpl change it.
     */
    private View mViewActive = null;
    private final Runnable mUpdateHandler = new Runnable() {
        @Override
        public void run() {
            // Only the flag check and the container update hold the lock; rescheduling happens
            // outside it.
            synchronized (mLock) {
                if (mNeedsUpdate) {
                    mNeedsUpdate = false;
                    if (mVisibled) {
                        showImpl();
                    } else {
                        hideImpl();
                    }
                }
            }
            mHandler.postDelayed(mUpdateHandler, mUpdateIntervalMillis);
        }
    };
    private final Runnable mHideHandler = new Runnable() {
        @Override
        public void run() {
            hideImpl();
        }
    };

    public PointView(PointViewContainer container, View[] views, Handler handler,
                     long updateIntervalMillis) {
        if (container == null) { throw new IllegalArgumentException("container must be not null."); }
        verifyViews(views);
        if (handler == null) { throw new IllegalArgumentException("handler must be not null."); }
        if (updateIntervalMillis <= 0) {
            throw new IllegalArgumentException("updateIntervalMillis must be positive value.");
        }
        if(updateIntervalMillis > UPDATE_INTERVAL_MILLIS_MAXIMUM) {
            throw new IllegalArgumentException("updateIntervalMillis is too big.");
        }
        this.mContainer = container;
        this.mViews = views;
        this.mHandler = handler;
        this.mUpdateIntervalMillis = updateIntervalMillis;
    }

    public PointView(PointViewContainer container, View[] views, Handler handler) {
        this(container, views, handler, UPDATE_INTERVAL_MILLIS_DEFAULT);
    }

    @Override
    public boolean start() {
        // A second start while running posts nothing and returns true, so only one polling loop is
        // queued by this method.
        if (!mHasStarted) {
            mHasStarted = true;
            return mHandler.post(mUpdateHandler);
        }
        return true;
    }

    @Override
    public boolean stop() {
        // Returns false if not started or if the hide task could not be queued. The wanted state
        // is kept, so after a restart nothing is shown until the next show, hide or move sets
        // mNeedsUpdate.
        if (mHasStarted && mHandler.post(mHideHandler)) {
            mHasStarted = false;
            mHandler.removeCallbacks(mUpdateHandler);
            return true;
        }
        return false;
    }

    @Override
    public boolean show(int form, int x, int y) {
        // Out-of-range forms are rejected before locking. For example, with three views, forms 0
        // to 2 are accepted and 3 returns false.
        if (form < 0 || form >= mViews.length) { return false; }
        synchronized (mLock) {
            // Returns false when the same form is already wanted at the same point, so repeated
            // identical calls schedule no work.
            if (shouldUpdate(form, x, y)) {
                mNeedsUpdate = true;
                mVisibled = true;
                mForm = form;
                mX = x;
                mY = y;
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean hide() {
        synchronized (mLock) {
            boolean needsUpdate = mVisibled;
            if (needsUpdate) {
                mNeedsUpdate = true;
                mVisibled = false;
            }
            return needsUpdate;
        }
    }

    @Override
    public boolean move(int x, int y) {
        synchronized (mLock) {
            // move is refused while hidden and keeps the current form; only the coordinates
            // change.
            if (!mVisibled) { return false; }
            mNeedsUpdate = true;
            //update only coordinate
            mX = x;
            mY = y;
        }
        return true;
    }

    private void showImpl() {
        final View view = mViews[mForm];
        // Removes the previous marker only when the form has changed. The chosen view is then
        // moved if it is already in the container, or added otherwise.
        if (view != mViewActive) {
            if (mViewActive != null) { mContainer.removeView(mViewActive); }
        }

        if (mContainer.viewIsAdded(view)) {
            mContainer.moveView(view, mX, mY);
        } else {
            mContainer.addView(view, mX, mY);
        }
        mViewActive = view;
    }

    private void hideImpl() {
        // Removes each of the views regardless of which one is active.
        for (View view : mViews) { mContainer.removeView(view); }
        mViewActive = null;
    }

    private boolean shouldUpdate(int form, int x, int y) {
        return (!mVisibled) || (form != mForm) || (x != mX) || (y != mY);
    }

    /**
     * Requires a non-empty array with no null elements; the form index in show is checked against
     * its length.
     */
    private void verifyViews(View[] views) {
        if (views == null) { throw new IllegalArgumentException("views is null."); }
        if (views.length <= 0) { throw new IllegalArgumentException("views is empty."); }
        for (View view : views) {
            if (view == null) {
                throw new IllegalArgumentException("views contains null.");
            }
        }
    }
}
