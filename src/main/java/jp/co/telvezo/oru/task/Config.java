/*
 * Holds the retry and timing settings the tasks read. The constructor rejects negative values, so
 * every field is zero or more.
 */
package jp.co.telvezo.oru.task;

public class Config {

    /**
     * BaseTask.shouldContinueTask treats 0 as no limit on attempts.
     */
    private final int mRetryCount;
    private final long mRetryIntervalMs;
    /**
     * Milliseconds a task waits, abortable and pausable, before its first attempt.
     */
    private final long mWaitMsForAbort;

    public Config(int retryCount, long retryIntervalMs, long waitMsForAbort)
            throws IllegalArgumentException {
        if (retryCount < 0) {
            throw new IllegalArgumentException("retryCount < 0.");
        }
        if (retryIntervalMs < 0) {
            throw new IllegalArgumentException("retryIntervalMs < 0.");
        }
        if (waitMsForAbort < 0) {
            throw new IllegalArgumentException("waitMsForAbort < 0.");
        }
        mRetryCount = retryCount;
        mRetryIntervalMs = retryIntervalMs;
        mWaitMsForAbort = waitMsForAbort;
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    public long getRetryIntervalMs() {
        return mRetryIntervalMs;
    }

    public long getWaitMsForAbort() {
        return mWaitMsForAbort;
    }
}
