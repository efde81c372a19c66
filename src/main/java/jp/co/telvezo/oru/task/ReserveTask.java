/*
 * Sends a reservation request through WebApiClientTask's retry loop. Success means reserveOrNull
 * returned a result, and each outcome is forwarded to ICallback on the task's thread.
 */
package jp.co.telvezo.oru.task;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oru.webapi.Client;
import jp.co.telvezo.oru.webapi.ReserveResult;
import jp.co.telvezo.oru.webapi.ServerConfig;

public class ReserveTask extends WebApiClientTask {

    public static interface ICallback {
        /** 予約成功 */
        public void onSucceeded(ReserveResult result);
        /** 予約拒否or通信エラー */
        public void onFailed();
        /** タスクの強制終了によって予約失敗 */
        public void onAborted(ReserveResult result);
        /** プロキシ認証が必要 */
        public void onRequiredProxyAuthetication();
        /** プロキシホストが不明 */
        public void onUnresolvedProxyHost();
    }

    private final ICallback mCallback;
    /**
     * Null until a request succeeds; onAborted passes it on as it stands, which may be null.
     */
    private ReserveResult mResult = null;

    public ReserveTask(ServerConfig serverConfig, Config config, String userId, ProxyProperties proxyProperties, ICallback callback)
            throws IllegalArgumentException {
        super(serverConfig, config, userId, proxyProperties);
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }
        mCallback = callback;
    }

    @Override
    protected Client.Request createRequest() {
        return mClient.createReserveRequest();
    }

    @Override
    protected void doRequest() {
        mResult = mClient.reserveOrNull(mRequest);
    }

    @Override
    protected boolean doRequestAborting() {
        // Always returns true, so tryTask keeps retrying until a result arrives, a proxy problem,
        // an abort or the retry limit.
        mResult = mClient.reserveOrNull(mRequest);
        return true;
    }

    @Override
    protected boolean requestSucceeded() {
        return mResult != null;
    }

    @Override
    protected void onSucceeded() {
        mCallback.onSucceeded(mResult);
    }

    @Override
    protected void onFailed() {
        mCallback.onFailed();
    }

    @Override
    protected void onAborted() {
        mCallback.onAborted(mResult);
    }

	@Override
	protected void onRequiredProxyAuthetication() {
		mCallback.onRequiredProxyAuthetication();
	}

	@Override
	protected void onUnresolvedProxyHost() {
		mCallback.onUnresolvedProxyHost();
	}
}
