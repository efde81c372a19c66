/*
 * Template for web API calls with retry: run calls tryTask and then exactly one outcome hook.
 * tryTask waits the start delay, then for each attempt creates a request under mRequestLock so
 * that abort on another thread can cancel it, sends it with doRequestAborting, and then checks, in
 * this order, proxy authentication, an unresolved proxy host, an abort and success. Otherwise it
 * waits the retry interval. Subclasses supply the request, how it is sent, the success test and
 * the outcome hooks.
 */
package jp.co.telvezo.oru.task;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oru.webapi.Client;
import jp.co.telvezo.oru.webapi.ServerConfig;

public abstract class WebApiClientTask extends BaseTask {

    private static final int RESULT_SUCCEEDED = 0;
    private static final int RESULT_FAILED = 1;
    private static final int RESULT_ABORTED = 2;
    private static final int RESULT_PROXY_AUTH_REQUIRED = 3;
    private static final int RESULT_PROXY_UNRESOLVED = 4;

    protected final Client mClient;
    /**
     * Guards mRequest between the task thread and abortImpl. abortImpl already holds BaseTask's
     * status lock, so the locks are always taken status first, then request.
     */
    protected final Object mRequestLock = new Object();
    protected Client.Request mRequest = null;

    public WebApiClientTask(ServerConfig serverConfig, Config config, String userId, ProxyProperties proxyProperties) {
        super(config);
        if (serverConfig == null) {
            throw new IllegalArgumentException("serverConfig is null");
        }
        mClient = new Client(serverConfig, userId, proxyProperties);
    }

    @Override
    public void run() {

        /** タスクを１回以上実行する。*/
        final int result = tryTask();

        switch (result) {
        case RESULT_SUCCEEDED:
            onSucceeded();
            break;
        case RESULT_FAILED:
            onFailed();
            break;
        case RESULT_ABORTED:
            onAborted();
            break;
        case RESULT_PROXY_AUTH_REQUIRED:
            onRequiredProxyAuthetication();
            break;
        case RESULT_PROXY_UNRESOLVED:
            onUnresolvedProxyHost();
            break;
        default:
            throw new InternalError(String.format("doTask() returned unexpected value(%d).", result));        
        }
    }

    @Override
    protected void abortImpl() {
        // Called from abort with the status lock held; it aborts only a request that tryTask has
        // not yet cleared.
        synchronized (mRequestLock) {
            if (mRequest != null) {
                mRequest.abort();
            }
        }
    }

    /**
     * リトライ回数の上限まで要求を送信する。
     */
    private int tryTask() {
        /** 処理開始を待つ */
        if (waitForAbort(mConfig.getWaitMsForAbort())) {
            logv("canceled by user while waiting abort or pause.");
            return RESULT_ABORTED; /** 処理は中断された */
        }

        int result = RESULT_FAILED;
        int tries = 1; // count starts with 1.
        // Post-increment: the check sees 1 on the first pass while tries becomes 2, hence tries -
        // 1 in the log. With retryCount 2, checks 1 and 2 pass and 3 stops, giving two attempts.
        while (shouldContinueTask(tries++)) {

            synchronized (mRequestLock) {
                mRequest = createRequest();
            }

            logv(String.format("doRequestAborting (%d times)..", tries - 1));
            // False stops at once, keeping result FAILED, and mRequest is not cleared on that
            // path.
            if (!doRequestAborting()) {
                /** 処理を中断する */
                logv("doRequestAborting done. exit.");
                break;
            } else {
                logv("doRequestAborting done.");
            }

            synchronized (mRequestLock) {
                mRequest = null;
            }

            // Reset on each pass, so an attempt that reaches the retry limit without any other
            // outcome ends as FAILED.
            result = RESULT_FAILED;

            /** プロキシ認証が必要か */
            final Client.ProxyStatus ps = mClient.getProxyStatus();
            if (ps == Client.ProxyStatus.AUTH_REQUIRED) {
            	result = RESULT_PROXY_AUTH_REQUIRED;
            	break;
            }
            if (ps == Client.ProxyStatus.UNRESOLVED) {
            	result = RESULT_PROXY_UNRESOLVED;
            	break;
            }

            /** 応答が帰ってくる間に、タスクの中断が要求された */
            if (hasAbortRequested()) {
                result = RESULT_ABORTED;
                logv("canceled by user after responsed.");
                break;
            }

            if (requestSucceeded()) {
                result = RESULT_SUCCEEDED;
                break;
            }

            /** 再接続の待機中にタスクの中断が要求された */
            if (waitForAbort(mConfig.getRetryIntervalMs())) {
                result = RESULT_ABORTED;
                logv("canceled by user after reponsed on failed.");
                break;
            }
        }

        return result;
    }

    protected abstract Client.Request createRequest();
    protected abstract void doRequest();
    /**
     * Sends mRequest and returns whether the loop may go on; false ends it immediately.
     */
    protected abstract boolean doRequestAborting();
    protected abstract boolean requestSucceeded();
    protected abstract void onSucceeded();
    protected abstract void onFailed();
    protected abstract void onAborted();
    protected abstract void onRequiredProxyAuthetication();
    protected abstract void onUnresolvedProxyHost();
}
