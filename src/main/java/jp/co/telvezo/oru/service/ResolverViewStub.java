/*
 * Keeps a floating view showing a reservation receipt number while a background resolve runs, and
 * reports that resolve's success or failure to a remote callback. Binder calls change a small
 * status machine under mStatusLock: idle, starting, started (view hidden) and shown (view
 * visible), then stopping and back to idle. View and task work is posted to mHandler rather than
 * done on the binder thread. Results come in on the resolve thread and go to the callback at once
 * only while started with a callback registered; otherwise one result is held in mPendingCallback
 * until hide() delivers it. start() must come first, and stop() only works from started, so a
 * shown view has to be hidden before stopping.
 */
package jp.co.telvezo.oru.service;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.android.view.floating.FloatingViewParams;
import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oru.task.CancelTask;
import jp.co.telvezo.oru.task.Config;
import jp.co.telvezo.oru.task.ResolveTask;
import jp.co.telvezo.oru.webapi.OperatorEndPoint;
import jp.co.telvezo.oru.webapi.ServerConfig;

/**
 * 名前解決を行うViewの制御を行うクラスです。
 */
public class ResolverViewStub extends IResolverView.Stub {
    private static final String TAG = ResolverViewStub.class.getSimpleName();

    /**
     * Every status change goes through setStatus while holding mStatusLock; STATE_STARTED means
     * the resolve is running with the view hidden, and STATE_SHOWN means the same with the view
     * visible.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_STARTING = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_STOPPING = 3;
    private static final int STATE_SHOWN = 4;

    private final FloatingViewManager mManager;
    private final ServerConfig mServerConfig;
    private final Config mTaskConfig;
    private final Config mRevokeTaskConfig;
    private final Runnable mOnResumeTask;
    private final Handler mHandler;
    private final FloatingViewParams mParams;
    private final IViewImpl mViewImpl;

    /**
     * Guards mStatus, mCallback, mPendingCallback and mFailedStatus across binder threads, the
     * handler thread and the resolve thread.
     */
    private final Object mStatusLock = new Object();

    private int mStatus = STATE_IDLE;

    /**
     * Written by mStartTask on the handler thread and cleared in StopTask.onPostExecute.
     */
    private Thread mResolveThread = null;
    private ResolveTask mResolveTask = null;
    private ResolverViewParam mParam = null;
    private IResolverViewCallback mCallback = null;
    /**
     * When true, mStartTask blanks the receipt number right after starting; resume() sets it and
     * start() clears it.
     */
    private boolean mFailedStatus = false;
    /**
     * A single slot holding one deferred result delivery; a newer result overwrites an older one.
     */
    private Runnable mPendingCallback = null;

    /**
     * サービス登録時のViewのインターフェースです。
     */
    public interface IViewImpl {

        View getRootView();

        /**
         * 予約受付番号を設定します。
         *
         * @return 設定に成功した場合に true を返します。
         */
        boolean setReceiptNumber(String receiptNumber);

        /**
         * デフォルトのViewを生成します。
         *
         * @return 生成に成功した場合に true を返します。
         */
        boolean resetView();

        /**
         * プロキシ設定を取得します。
         *
         * @return プロキシ設定
         */
        ProxyProperties getProxyProperties();

        /**
         * 通知コールバック
         *
         * @param visibled 表示状態
         */
        void onVisibledChanged(boolean visibled);
    }

    /**
     * インスタンスを作成します。
     *
     * @param manager          フローティングウィジェットマネージャ
     * @param viewImpl         リソースインターフェース
     * @param params           フローティングウィジェットパラメータ
     * @param serverConfig     サーバコンフィグ
     * @param taskConfig       予約サーバコンフィグ
     * @param revokeTaskConfig 取り消しサーバコンフィグ
     * @param onResumeTask     再開処理
     */
    public ResolverViewStub(final FloatingViewManager manager, final IViewImpl viewImpl, final FloatingViewParams params, final ServerConfig serverConfig, final Config taskConfig, final Config revokeTaskConfig, final Runnable onResumeTask) {
        mManager = manager;
        mViewImpl = viewImpl;
        mParams = params;
        mServerConfig = serverConfig;
        mTaskConfig = taskConfig;
        mRevokeTaskConfig = revokeTaskConfig;
        mOnResumeTask = onResumeTask;
        // The no-argument Handler binds to the looper of the constructing thread, so every posted
        // view task runs on that thread in posting order.
        mHandler = new Handler();
    }

    /**
     * ウィジェットを閉じます。
     */
    public void close() {
        // Only the view is removed; the status is left unchanged, so a stub in STATE_SHOWN still
        // reports shown.
        mHandler.post(mHideTask);
    }

    /**
     * 予約済み予約の取り消しを試します。
     * @param timeout 処理の待ち時間(ミリ秒)
     */
    public void revoke(long timeout){
        // Does nothing until start() has stored a param with a reserve result. The cancel runs on
        // its own thread and join waits at most timeout milliseconds, then returns whether or not
        // it finished; a timeout of 0 waits without limit. abort() is called only when the waiting
        // thread is interrupted.
        if(mParam != null && mParam.reserveResult != null) {
            CancelTask cancelTask = new CancelTask(mServerConfig,
                    mRevokeTaskConfig,
                    mParam.userId,
                    mParam.reserveResult.cookie,
                    mViewImpl.getProxyProperties());

            Thread cancelThread = new Thread(cancelTask);
            cancelThread.start();
            try {
                cancelThread.join(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
                cancelTask.abort();
            }
        }
    }

    /**
     * デフォルトへのViewへ戻します。
     *
     * @return 正常にViewからインフレートできた場合に true を返します。
     */
    public boolean resetView() {
        // Runs directly on the caller's thread. It notes whether the view was attached, removes
        // and rebuilds it, and re-adds it only if it had been attached, so visibility is the same
        // afterwards.
        View view = mViewImpl.getRootView();
        boolean visibled = mManager.viewIsAdded(view);
        mManager.removeView(view);
        boolean result =mViewImpl.resetView();
        if (visibled) {
            mShowTask.run();
        }
        return result;
    }

    @Override
    public boolean start(final ResolverViewParam param, final IResolverViewCallback callback) throws RemoteException {
        Log.d(TAG, "start");

        if (param == null) {
            throw new IllegalArgumentException("param must be not null.");
        }

        if (callback == null) {
            throw new IllegalArgumentException("callback must be not null.");
        }

        synchronized (mStatusLock) {
            // A fresh start is accepted only from idle. In any other status this becomes a
            // reattach: it succeeds only if cookie, receipt number and HTML all equal the stored
            // param and no callback is registered, as after unregister().
            if (mStatus == STATE_IDLE) {
                setStatus(STATE_STARTING);
                // A fresh start shows the receipt number again, whatever an earlier resume() did.
                mFailedStatus = false;
                mParam = param;
                mCallback = callback;
                // Handler.post returns false when the looper is exiting; the status then goes back
                // to idle so a later start can try again.
                if (!mHandler.post(mStartTask)) {
                    setStatus(STATE_IDLE);
                    return false;
                }
            } else if (!TextUtils.equals(mParam.reserveResult.cookie, param.reserveResult.cookie)) {
                Log.d(TAG, "cookie is not matched.");
                return false;
            } else if (!TextUtils.equals(mParam.reserveResult.receiptNumber, param.reserveResult.receiptNumber)) {
                Log.d(TAG, "receiptNumber is not matched.");
                return false;
            } else if (!TextUtils.equals(mParam.reserveResult.htmlContent, param.reserveResult.htmlContent)) {
                Log.d(TAG, "htmlContent is not matched.");
                return false;
            } else if (mCallback != null) {
                Log.d(TAG, "mCallback is not null.");
                return false;
            } else {
                mCallback = callback;
            }
        }
        return true;
    }

    @Override
    public boolean stop() throws RemoteException {
        Log.d(TAG, "stop");

        synchronized (mStatusLock) {
            // Works only from STARTED, so a shown view must be hidden first. The callback and any
            // held result are dropped before posting, so no result reaches the client after stop.
            // If posting fails, STARTED is restored, but the callback stays null.
            if (mStatus == STATE_STARTED) {
                setStatus(STATE_STOPPING);
                mCallback = null;
                clearPendingCallback();
                if (mHandler.post(mStopTask)) {
                    return true;
                } else {
                    setStatus(STATE_STARTED);
                }
            }
        }

        return false;
    }

    @Override
    public boolean show() throws RemoteException {
        Log.d(TAG, "show");

        synchronized (mStatusLock) {
            switch (mStatus) {
                case STATE_STARTED:
                    // The status becomes SHOWN at once under the lock, even though the view is
                    // added later on the handler thread.
                    mHandler.post(mShowTask);
                    setStatus(STATE_SHOWN);
                    return true;

                case STATE_SHOWN:
                    return true;

                default:
                    return false;
            }
        }
    }

    @Override
    public boolean hide() throws RemoteException {
        Log.d(TAG, "hide");

        synchronized (mStatusLock) {
            switch (mStatus) {
                case STATE_STARTED:
                    return true;

                case STATE_SHOWN:
                    // Delivery needs both a held result and a registered callback; the held task
                    // calls mCallback, which the check confirms is present.
                    mHandler.post(mHideTask);
                    setStatus(STATE_STARTED);
                    // A result held while the view was shown is delivered as soon as it is hidden,
                    // still under the lock. With no callback registered it stays held for the next.
                    if (mPendingCallback != null && mCallback != null) {
                        mPendingCallback.run();
                        clearPendingCallback();
                    }
                    return true;

                default:
                    return false;
            }
        }
    }

    @Override
    public boolean resume() throws RemoteException {
        Log.v(TAG, "resume() mFailedStatus = true");

        synchronized (mStatusLock) {
            switch (mStatus) {
                case STATE_STARTED:
                    return true;

                // From SHOWN it starts a new resolve and hides the view. mFailedStatus makes the
                // new start blank the receipt number, and the resume runnable runs synchronously
                // while the lock is held.
                case STATE_SHOWN:
                    mFailedStatus = true;
                    // The new resolve replaces any result held from the previous one.
                    clearPendingCallback();
                    // The start task is posted before the hide task, so the handler runs them in
                    // that order; mStartTask sets STARTED again once it has finished.
                    mHandler.post(mStartTask);
                    mHandler.post(mHideTask);
                    setStatus(STATE_STARTED);
                    invokeOnResume();
                    return true;

                default:
                    return false;
            }
        }
    }

    @Override
    public boolean unregister() throws RemoteException {
        Log.d(TAG, "unregister");

        synchronized (mStatusLock) {
            // Only the callback is dropped and the status is kept. Later results are held, and a
            // matching start() can register a new callback, but a held result is delivered only by
            // a later hide().
            if (mCallback != null) {
                mCallback = null;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 予約受付番号表示のViewを生成します。
     */
    private void setReceiptNumber() {
        // Reads mParam, so it must run after start() has stored a param; the boolean returned by
        // the view is ignored.
        mViewImpl.setReceiptNumber(mParam.reserveResult.receiptNumber);
    }

    /**
     * 予約受付番号表示を未表示にします。
     */
    private void setReceiptNumberFailed() {
        mViewImpl.setReceiptNumber(null);
    }

    /**
     * 名前解決処理の成功を通知します。
     *
     * @param result 名前解決処理の結果
     */
    private void invokeOnSucceeded(final OperatorEndPoint result) {
        // Callers hold mStatusLock and have checked that mCallback is non-null; a RemoteException
        // from the client is logged and not rethrown.
        try {
            mCallback.onSucceeded(result.getAddress(), result.getPortNumber(), result.getUsesRelay(), result.getSessionId());
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * 名前解決処理の失敗を通知します。
     */
    private void invokeOnFailed() {
        try {
            mCallback.onFailed();
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Runs the injected runnable on whatever thread calls this, which is sometimes a binder thread
     * still holding mStatusLock and sometimes the resolve thread.
     */
    private void invokeOnResume() {
        mOnResumeTask.run();
    }

    private final Runnable mStartTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the handler thread, from start() or resume(), and uses the stored param's
            // cookie and user id with the view's current proxy settings.
            mResolveTask = new ResolveTask(mServerConfig, mTaskConfig, mParam.reserveResult.cookie, mParam.userId, mViewImpl.getProxyProperties(), mResolveTaskCallback);
            mResolveThread = new Thread(mResolveTask);
            mResolveThread.start();
            setReceiptNumber();

            // The resolve thread is already running here, so a result that arrives before this
            // block finds STATE_STARTING and is held in mPendingCallback.
            synchronized (mStatusLock) {
                setStatus(STATE_STARTED);
                if(mFailedStatus) {
                    setReceiptNumberFailed();
                }
            }
        }
    };

    private final Runnable mStopTask = new Runnable() {
        @Override
        public void run() {
            // The view is removed on the handler thread; the abort is moved to an AsyncTask so it
            // does not block that thread.
            mHideTask.run();
            StopTask stopTask = new StopTask();
            stopTask.execute("");
        }
    };

    private class StopTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... phoneNumbers) {
            try {
                // Any exception from abort is logged, and the task still reports true so the stub
                // always returns to idle.
                synchronized (mStatusLock) {
                    if (mResolveTask != null) {
                        mResolveTask.abort();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "ResolveTask#abort() failed." + e.toString());
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the main thread and clears the task references; the status
            // returns to idle so start() can be called again.
            mResolveThread = null;
            mResolveTask = null;

            synchronized (mStatusLock) {
                setStatus(STATE_IDLE);
            }
        }
    }

    private final Runnable mShowTask = new Runnable() {
        @Override
        public void run() {
            mManager.addView(mViewImpl.getRootView(), mParams);
            mViewImpl.onVisibledChanged(true);
        }
    };

    private final Runnable mHideTask = new Runnable() {
        @Override
        public void run() {
            mManager.removeView(mViewImpl.getRootView());
            mViewImpl.onVisibledChanged(false);
        }
    };

    private final ResolveTask.ICallback mResolveTaskCallback = new ResolveTask.ICallback() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onSucceeded(final OperatorEndPoint result) {
            Log.d(TAG, "onSucceeded");

            // The delivery is wrapped in a Runnable so the same code can run now or be held for
            // hide().
            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    invokeOnSucceeded(result);
                }
            };

            synchronized (mStatusLock) {
                // Only STARTED with a callback delivers now; SHOWN, STARTING, STOPPING or a
                // missing callback hold the result and replace any earlier one.
                if (mCallback != null && mStatus == STATE_STARTED) {
                    clearPendingCallback();
                    task.run();
                } else {
                    Log.d(TAG, "onSucceeded() pending...");
                    setPendingCallback(task);
                }
            }
            // The resume runnable runs after every result, outside the lock, whether the result
            // was delivered or held.
            invokeOnResume();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onFailed() {
            Log.d(TAG, "onFailed");

            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    invokeOnFailed();
                }
            };

            synchronized (mStatusLock) {
                if (mCallback != null && mStatus == STATE_STARTED) {
                    clearPendingCallback();
                    task.run();
                } else {
                    Log.d(TAG, "onFailed() pending...");
                    setPendingCallback(task);
                }
            }
            invokeOnResume();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onAborted(OperatorEndPoint result) {
        }

        @Override
        public void onRequiredProxyAuthetication() {
            // コールバックは停止・登録解除で null になり得る
            final IResolverViewCallback callback = mCallback;
            if (callback == null) {
                return;
            }
            // Proxy notices are neither gated by status nor held; the callback is read once
            // without the lock, and the notice is dropped if no callback is registered.
            try {
                callback.onRequiredProxyAuthetication();
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }

        @Override
        public void onUnresolvedProxyHost() {
            final IResolverViewCallback callback = mCallback;
            if (callback == null) {
                return;
            }
            try {
                callback.onUnresolvedProxyHost();
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    private void setStatus(int status) {
        // Logs the transition, for example show() from started logs "status changed: 2 -> 4.";
        // every caller already holds mStatusLock.
        Log.v(TAG, String.format("status changed: %d -> %d.", mStatus, status));
        mStatus = status;
    }

    private void setPendingCallback(final Runnable task) {
        mPendingCallback = task;
    }

    private void clearPendingCallback() {
        mPendingCallback = null;
    }
}
