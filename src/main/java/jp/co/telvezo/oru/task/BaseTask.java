/*
 * A cancellable, pausable Runnable base for the tasks in this package. abort, pause and resume
 * change two flags under one lock and wake any thread blocked in waitForAbort, which subclasses
 * use as a sleep that can be cut short between steps. Abort is one-way: once requested, pause and
 * resume refuse, and abortImpl runs while the lock is held so a subclass can cancel work in
 * flight. shouldContinueTask turns the configured retry count into a loop condition.
 */
package jp.co.telvezo.oru.task;

import android.util.Log;

public abstract class BaseTask implements Runnable {

    private static final String TAG = "BaseTask";

    protected final Config mConfig;
    /**
     * Guards both flags below; every read and write of them happens inside it, and notifyAll on it
     * is what wakes a thread in waitForAbort.
     */
    private final Object mStatusLock = new Object();
    private boolean mAbortRequested = false;
    private boolean mPaused = false;

    public BaseTask(Config config) {
        if (config == null) {
            throw new IllegalArgumentException("config is null.");
        }
        mConfig = config;
    }

    /**
     * Returns true only for the first call. abortImpl runs while mStatusLock is held, so an
     * override must not wait on anything that needs this lock.
     */
    public boolean abort() {
        logv("abort..");
        synchronized (mStatusLock) {
            if (mAbortRequested) {
                logv("abort -> already aborted.");
                return false;
            }

            logv("abort -> ok.");
            mAbortRequested = true;
            abortImpl();
            mStatusLock.notifyAll();
        }
        return true;
    }

    /**
     * Refuses after an abort or when already paused; a waitForAbort that is counting down sees
     * mPaused and switches to an untimed wait.
     */
    public boolean pause() {
        logv("pause..");
        synchronized (mStatusLock) {
            if (mAbortRequested) {
                logv("pause -> aborted.");
                return false;
            } else if (mPaused) {
                logv("pause -> already paused.");
                return false;
            } else {
                logv("pause -> ok.");
                mPaused = true;
                mStatusLock.notifyAll();
                return true;
            }
        }
    }

    /**
     * Waking a waiting thread here makes waitForAbort return false at once, whatever time it had
     * left.
     */
    public boolean resume() {
        logv("resume..");
        synchronized (mStatusLock) {
            if (mAbortRequested) {
                logv("resume -> aborted.");
                return false;
            } else if (mPaused) {
                logv("resume -> ok.");
                mPaused = false;
                mStatusLock.notifyAll();
                return true;
            } else {
                logv("resume -> already running.");
                return false;
            }
        }
    }

    /**
     * Hook for subclasses to cancel in-flight work; the default does nothing.
     */
    protected void abortImpl() {}

    /**
     * @return true if abort requested otherwise false.
     */
    protected boolean waitForAbort(long millis) {
        // The method returns as soon as a wake-up leaves the task unpaused. For example, with
        // millis 1000 and a pause at 300 ms, the timed wait wakes, sees mPaused and waits again
        // without a timeout; a later resume then returns false.
        synchronized (mStatusLock) {
            long left = millis;
            // Time spent paused is not counted, so while paused the loop keeps waiting even after
            // left reaches zero. With millis 0 and not paused, or once aborted, it returns at once.
            while (!mAbortRequested && (mPaused || left > 0)) {
                final long t1 = System.currentTimeMillis();
                try {
                    if (mPaused) {
                        /** wait until resumed. */
                        mStatusLock.wait();
                    } else {
                        mStatusLock.wait(left);
                    }
                    if (mAbortRequested) {
                        return true;
                    } else if (!mPaused) {
                        return false; // time expired.
                    }
                } catch (InterruptedException e) {
                    // An interrupt is logged and swallowed; the loop goes on waiting rather than
                    // ending the task.
                    Log.w(TAG, e.toString());
                }
                // The countdown is only reached after an interrupt, since a normal wake-up has
                // already returned above.
                if (!mPaused) {
                    final long t2 = System.currentTimeMillis();
                    left -= (t2 - t1); // subtract over sleeped time.
                    Log.d(TAG, String.format("wait time to left: %d [ms]", left));
                }
            }

            return mAbortRequested;
        }
    }

    protected boolean hasAbortRequested() {
        synchronized (mStatusLock) {
            return mAbortRequested;
        }
    }

    /**
     * A retry count of 0 means no limit. Otherwise tries 1 to retryCount continue: with retryCount
     * 3, tries 1, 2 and 3 run and 4 stops.
     */
    protected boolean shouldContinueTask(int tries) {
        return mConfig.getRetryCount() == 0 || tries <= mConfig.getRetryCount();
    }

    protected void logv(String log) {
        Log.v(TAG, String.format("%s %s", getClass().getSimpleName(), log));
    }
}
