/*
 * Sends a cancel request carrying the given cookie through WebApiClientTask's request loop and
 * keeps the boolean answer. Every outcome hook is empty, so the caller learns nothing back through
 * callbacks.
 */
package jp.co.telvezo.oru.task;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oru.webapi.Client;
import jp.co.telvezo.oru.webapi.ServerConfig;

public class CancelTask extends WebApiClientTask {

    private final String mCookie;
    /**
     * Holds the answer from the latest request; false until a request reports success.
     */
    private boolean mResult = false;

    public CancelTask(ServerConfig serverConfig, Config config, String userId, String cookie, ProxyProperties proxyProperties)
            throws IllegalArgumentException {
        super(serverConfig, config, userId, proxyProperties);
        if (cookie == null) {
            throw new IllegalArgumentException("cookie is null");
        }
        mCookie = cookie;
    }

    @Override
    protected Client.Request createRequest() {
        return mClient.createCancelRequest(mCookie);
    }

    @Override
    protected void doRequest() {
        mResult = mClient.cancelOrFalse(mRequest);
    }

    /**
     * Returning false makes tryTask leave its loop after this single send, with its result still
     * FAILED. The cancel is therefore sent once per run and never retried, and the empty onFailed
     * runs.
     */
    @Override
    protected boolean doRequestAborting() {
        mResult = mClient.cancelOrFalse(mRequest);
        return false;
    }

    @Override
    protected boolean requestSucceeded() {
        return mResult;
    }

    @Override
    protected void onSucceeded() {}

    @Override
    protected void onFailed() {}

    @Override
    protected void onAborted() {}

	@Override
	protected void onRequiredProxyAuthetication() {
		
	}

	@Override
	protected void onUnresolvedProxyHost() {
		
	}
}
