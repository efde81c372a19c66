/*
 * Asks the server to resolve the cookie into an operator endpoint, using WebApiClientTask's retry
 * loop. A null result is retried, while an HTTP 400 carrying error code 3000 ends the attempts at
 * once. Each outcome is forwarded to ICallback.
 */
package jp.co.telvezo.oru.task;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oru.webapi.Client;
import jp.co.telvezo.oru.webapi.OperatorEndPoint;
import jp.co.telvezo.oru.webapi.ServerConfig;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

public class ResolveTask extends WebApiClientTask {

    public static interface ICallback {
        /** 解決成功 */
        public void onSucceeded(OperatorEndPoint endPoint);
        /** 解決拒否orエラー */
        public void onFailed();
        /** タスクの強制終了によって解決失敗 */
        public void onAborted(OperatorEndPoint endPoint);
        /** プロキシ認証が必要 */
        public void onRequiredProxyAuthetication();
        /** プロキシホストが不明 */
        public void onUnresolvedProxyHost();
    }

    private final String mCookie;
    private final ICallback mCallback;
    /**
     * Non-null only after a successful resolve, which also ends tryTask's loop.
     */
    private OperatorEndPoint mResult = null;

    public ResolveTask(
            ServerConfig serverConfig, Config config, String cookie, String userId, ProxyProperties proxyProperties, ICallback callback)
            throws IllegalArgumentException {
        super(serverConfig, config, userId, proxyProperties);
        if (cookie == null) {
            throw new IllegalArgumentException("cookie is null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }
        mCookie = cookie;
        mCallback = callback;
    }

    @Override
    protected Client.Request createRequest() {
        return mClient.createResolveRequest(mCookie);
    }

    @Override
    protected void doRequest() {
        // An HTTP error is swallowed and leaves mResult as it was.
        try {
            mResult = mClient.resolveOrNull(mRequest);
        } catch (HttpResponseException e) {
        }
    }

    @Override
    protected boolean doRequestAborting() {
        /** エラーコード 3000 の応答なら再試行せずに終了する */
        try {
            mResult = mClient.resolveOrNull(mRequest);
        } catch (HttpResponseException e) {
            // The code is found by searching the exception's text for the exact header string, so
            // any other spelling or spacing is treated as a different error.
            if ( (e.getStatusCode() == HttpStatus.SC_BAD_REQUEST) &&
                 (e.toString().indexOf("X-Optimal-Remote-Error-Code: 3000") != -1) ){
                logv("doRequestAborting catch X-Optimal-Remote-Error-Code:3000");
                // False ends tryTask's loop with result FAILED, so onFailed runs without retrying
                // or checking proxy status.
                return false;
            } else {
                // Any other HTTP error falls through to true and is retried after the interval.
                logv("doRequestAborting catch X-Optimal-Remote-Erroor-Code: not 3000!");                
            }
        }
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
        // mResult is null unless a response arrived before the abort was noticed.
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
