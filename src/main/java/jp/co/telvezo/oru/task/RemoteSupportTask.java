/*
 * Runs a remote-support session through a native NativeRemoteTask object and reconnects after
 * retryable failures. run waits the configured start delay, builds the proxy URL once, then doTask
 * calls runOnce until success, a non-retryable status, an abort or the retry limit. runOnce
 * creates the native object, polls progress with 1 ms abortable waits, reports status changes
 * through ICallback and always destroys the object. The outcome maps to one callback, and
 * onStopped always fires last. mTries goes back to 1 whenever a session opens, so each successful
 * connection restarts the retry budget.
 */
package jp.co.telvezo.oru.task;

import android.os.Looper;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oru.base.OruStatus;
import jp.co.telvezo.oru.peer.NativeRemoteTask;
import jp.co.telvezo.oru.webapi.OperatorEndPoint;

public class RemoteSupportTask extends BaseTask {

    private static final String TAG = "RemoteSupportTask";

    private static final int RESULT_SUCCEEDED = 0;
    private static final int RESULT_FAILED = 1;
    private static final int RESULT_ABORTED = 2;
    private static final int RESULT_FATAL_ERROR_OCCURED = 3;

    /**
     * Holds the same object as BaseTask.mConfig, which this field hides.
     */
    private final Config mConfig;
    private final OperatorEndPoint mEndPoint;
    private final String mRootPem;
    private final ICallback mCallback;

    /**
     * Replaced in run by createProxyUrlString, which yields null when no proxy is enabled.
     */
    private String mProxyUrl = "";
    private ProxyProperties mProxyProperties;

    /**
     * 0 means no native object was ever created; after destruct it still holds the last id, which
     * close uses.
     */
    private int mObjectId = 0;
    private int mTries = 1;
    /**
     * Set only when runOnce sees an abort, so doTask can tell a user abort from a fatal status.
     */
    private boolean mAborted = false;
    private boolean mHasClosed = false;

    public static interface ICallback {
        public void onStarted(RemoteSupportTask task);
        public void onPeerSetup(RemoteSupportTask task, int objectId);
        public void onConnecting(RemoteSupportTask task, int tries);
        public void onSessionRelayConnected(RemoteSupportTask task, int objectId);
        public void onSessionOpened(RemoteSupportTask task, int objectId);
        public void onIdle(RemoteSupportTask task, int objectId);
        public void onSessionClosed(RemoteSupportTask task, int objectId);
        public void onSessionClosedSuccessfully(RemoteSupportTask task, int objectId);
        public void onDisconnected(RemoteSupportTask task, int tries);
        public void onFailed(RemoteSupportTask task);
        public void onAborted(RemoteSupportTask task);
        public void onFatalErrorOccured(RemoteSupportTask task);
        public void onStopped(RemoteSupportTask task);
    }

    public RemoteSupportTask(Config config, OperatorEndPoint endPoint, String rootPem, ProxyProperties proxyProperties, ICallback callback) {
        super(config);
        if (endPoint == null) {
            throw new IllegalArgumentException("endPoint is null.");
        }
        if (rootPem == null) {
            throw new IllegalArgumentException("rootPem is null.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback is null.");
        }

        mConfig = config;
        mEndPoint = endPoint;
        mRootPem = rootPem;
        mProxyProperties = proxyProperties;
        mCallback = callback;
    }

    public int getObjectId() {
        return mObjectId;
    }

    @Override
    public void run() {
        // Looper.prepare throws if this thread already has a Looper, so run can execute only once
        // per thread.
        Looper.prepare();
        mCallback.onStarted(this);

        // Even the early return for an abort during the start wait goes through finally, so
        // onStopped always follows onStarted.
        try {
            /** 接続開始要求を待つ */
            if (waitForAbort(mConfig.getWaitMsForAbort())) {
                Log.v(TAG, "canceled by user while waiting abort or pause.");
                mCallback.onAborted(this);
                return;
            }

            // Computed once and reused by every attempt in doTask.
            mProxyUrl = createProxyUrlString();

            /** タスクを１回以上実行する。 */
            final int result = doTask();
            switch (result) {
            case RESULT_SUCCEEDED:
                Log.v(TAG, "connection disconnected successfully.");
                mCallback.onSessionClosedSuccessfully(this, mObjectId);
                break;
            case RESULT_FAILED:
                Log.w(TAG, "retry failed.");
                mCallback.onFailed(this);
                break;
            case RESULT_ABORTED:
                Log.d(TAG, "auto retry canceld by user.");
                mCallback.onAborted(this);
                break;
            case RESULT_FATAL_ERROR_OCCURED:
                mCallback.onFatalErrorOccured(this);
                break;
            default:
                // An unknown result throws InternalError; the finally still calls onStopped first.
                throw new InternalError(
                        String.format("unexpected value returned(%d)", result));
            }
        } finally {
            mCallback.onStopped(this);
        }
    }

    public boolean hasClosed() {
        return mHasClosed;
    }

    /**
     * Closes whatever object mObjectId names; before any attempt that is 0.
     */
    public boolean close() {
        return close(mObjectId);
    }

    /**
     * 接続を開始し、必要なら再接続を試みる。
     * @return 
     * RESULT_SUCCEEDED: 正常にセッションが開始し、正常に終了した。
     * RESULT_FAILED:    リトライ回数を超えて接続できなかった。
     * RESULT_ABORTED:   ユーザによって中断された。
     * RESULT_FATAL_ERROR_OCCURED: 再試行できないエラーが発生した。
     */
    private int doTask() {
        // Stays FAILED when the loop ends because shouldContinueTask ran out of tries.
        int result = RESULT_FAILED;

        mTries = 1; // count starts with 1.
        while (shouldContinueTask(mTries)) {
            mCallback.onConnecting(this, mTries);

            /** 接続処理が実行される */
            final int lastStatus = runOnce();
            // FULL_DUPLEX_OK is the status left behind when the user ended the session normally,
            // so it counts as success.
            if (lastStatus == OruStatus.FULL_DUPLEX_OK) {
                result = RESULT_SUCCEEDED;
                break; // user disconnect.
            } else if (!OruStatus.shouldRetry(lastStatus)) {
                // A status that must not be retried means an abort when runOnce closed on request,
                // otherwise a fatal error.
                result = mAborted ? RESULT_ABORTED : RESULT_FATAL_ERROR_OCCURED;
                break; // fatal error.
            }

            mCallback.onDisconnected(this, mTries);
            // The retry interval can itself be aborted; a pause stretches it until resume.
            if (waitForAbort(mConfig.getRetryIntervalMs())) {
                result = RESULT_ABORTED;
                break; // aborted by user.
            }

            /** リトライルーチン. count starts with 1... */
            ++mTries; 
        }

        return result;
    }

    /**
     * 接続処理を１回だけ実行する。
     * @return 
     * 811:    ユーザの切断要求によって正常に終了した。
     * その他: 最後に取得したステータス。生成に失敗した場合は 0。
     */
    private int runOnce() {
        int objectId = 0;
        int lastStatus = 0;
        final String urlList = String.format("orcprs://%s:%d/",  mEndPoint.getAddress(), mEndPoint.getPortNumber());
        // The proxy variant is chosen only when properties exist and shouldPassProxy accepts the
        // target URL.
        if (null != mProxyProperties && mProxyProperties.shouldPassProxy(urlList)) {
        	objectId = NativeRemoteTask.constructWithProxy(
        			urlList, mEndPoint.getUsesRelay(), mProxyUrl, mEndPoint.getSessionId(), mRootPem);
        }
        else {
        	objectId = NativeRemoteTask.construct(
        			urlList, mEndPoint.getUsesRelay(), mEndPoint.getSessionId(), mRootPem);
        }
        // A failed construct returns status 0 at once, with no callbacks and nothing to destroy.
        if (objectId == 0) {
            Log.e(TAG, "NativeRemoteTask.construct() failed.");
            return lastStatus;
        }
        mObjectId = objectId;

        // Kept so the relay and open callbacks fire once per status change, not on every poll.
        int prevStatus = 0;
        try {
            mCallback.onPeerSetup(this, objectId);
            while (true) {
                // The status is read after each progress call; a nonzero progress result ends the
                // session loop.
                final int ret = NativeRemoteTask.progress(objectId);
                lastStatus = NativeRemoteTask.getStatus(objectId);
                if (ret != 0) {
                    if (sessionClosed(prevStatus, lastStatus)) {
                        mCallback.onSessionClosed(this, objectId);
                    }
                    break;
                }

                if (sessionRelayConnected(prevStatus, lastStatus)) {
                    mCallback.onSessionRelayConnected(this, objectId);
                } else if (sessionOpend(prevStatus, lastStatus)) {
                    // With retryCount 3, a session opening on try 3 resets mTries to 1, so doTask
                    // moves on to try 2 and the full budget is available again.
                    mTries = 1; // リレーサーバ接続に成功したので次の再試行時はデフォルト回数まで。
                    mCallback.onSessionOpened(this, objectId);
                }

                // Paces polling at about 1 ms. While the task is paused this blocks, so the native
                // object is not driven until resume or abort.
                if (waitForAbort(1)) {
                    /**
                     * ユーザによってタスク中断が要求されたのでリレーサーバとのセッションを終了させる。
                     */
                    mAborted = true;
                    // Asks the native side to end the session. The last status read stays the
                    // return value, and doTask then checks mAborted.
                    close();
                    break;
                }
                mCallback.onIdle(this, objectId);

                prevStatus = lastStatus;
            }
        } finally {
            // Runs even when a callback throws, so the native object is released on every path
            // after a successful construct.
            NativeRemoteTask.destruct(objectId);
        }
        Log.v(TAG, String.format("remote task done. last status = %d", lastStatus));

        return lastStatus;
    }

    private String createProxyUrlString() {
        String url = null;
        if (mProxyProperties != null && mProxyProperties.isEnabled()) {
            final String hostIp = resolveHostName(mProxyProperties.host);
            if (mProxyProperties.hasCredential()) {
                url = String.format(
                        "proxy://%s:%s@%s:%d/",
                        mProxyProperties.userName,
                        mProxyProperties.password,
                        hostIp,
                        mProxyProperties.port);
            } else {
                url = String.format(
                        "proxy://%s:%d/",
                        hostIp,
                        mProxyProperties.port);
            }
        }
        return url;
    }

    /**
     * InetAddress.getByName may do a network lookup; if the name cannot be resolved, the name is
     * returned unchanged.
     */
    private String resolveHostName(String hostname) {
        String ipAddress = hostname; // default to original specified.
        try {
            final InetAddress addr = InetAddress.getByName(hostname);
            ipAddress = addr.getHostAddress();
            Log.d(TAG, String.format("IP address of %s is %s", hostname, ipAddress));
        } catch (UnknownHostException e) {
            Log.e(TAG, e.toString());
        }
        return ipAddress;
    }

    /**
     * Becomes true only on the poll where the status first changes to HANDSHAKE_OK.
     */
    private boolean sessionRelayConnected(int prevStatus, int currentStatus) {
        /** セッション開始したあと、再接続時を含む */
        return prevStatus != currentStatus && currentStatus == OruStatus.HANDSHAKE_OK;
    }

    /**
     * Becomes true only on the poll where the status first changes to FULL_DUPLEX.
     */
    private boolean sessionOpend(int prevStatus, int currentStatus) {
        return prevStatus != currentStatus && currentStatus == OruStatus.FULL_DUPLEX;
    }

    /**
     * Unlike the two helpers above, this does not need a change: a previous FULL_DUPLEX_OK or a
     * current FULL_DUPLEX_NG is enough.
     */
    private boolean sessionClosed(int prevStatus, int currentStatus) {
        return prevStatus == OruStatus.FULL_DUPLEX_OK ||
            currentStatus == OruStatus.FULL_DUPLEX_NG;
    }

    private boolean close(int objectId) {
        // Set before the native call, so hasClosed reports true even when the close fails.
        mHasClosed = true;
        final int ret = NativeRemoteTask.close(objectId);
        if (ret != 0) {
            Log.e(TAG, String.format("NativeRemoteTask.close() failed(%d).", ret));
            return false;
        }
        return true;
    }
}
