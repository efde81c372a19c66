/*
 * Shows the connect screen and starts a remote support session by working with two bound services.
 * The operator client base service is bound through the superclass and started in
 * onServiceConnected, using the endpoint and settings from the session state in the launching
 * intent. Its onConnected callback is posted to the UI thread, which records the connection,
 * returns RESULT_OK and closes the screen. The remote support service is bound in onResume and
 * asked for its availability; if it reports unavailable, the screen returns RESULT_CANCELED and
 * closes. mServiceLock guards start, stop and callback registration, and mNeedsStartOnStopped
 * carries a deferred start across a stop that is still in progress.
 */
package jp.co.telvezo.orurcmf.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.MenuItem;

import jp.co.telvezo.oru.base.SessionState;
import jp.co.telvezo.oru.service.IOruServiceCallback;
import jp.co.telvezo.oru.service.OruServiceBase;
import jp.co.telvezo.oru.webapi.OperatorEndPoint;
import jp.co.telvezo.orurcmf.CheckTargetDevice;
import jp.co.telvezo.orurcmf.IntentFactory;
import jp.co.telvezo.orurcmf.R;
import jp.co.velralio.advop.remotesupport.IRemoteSupportService;
import jp.co.velralio.advop.remotesupport.IRemoteSupportServiceCallback;

/**
 * リモートサポートサーバとの接続を行うActivity.
 * 
 * @see Activity
 */
public class ConnectActivity extends ServiceBindedActivity {

    /**
     * ログ出力用TAG
     */
    private static final String TAG = "ConnectActivity";

    /**
     * サービスの停止完了後に
     * 再度 start を呼び出す必要があるか.
     */
    private boolean mNeedsStartOnStopped = false;

    /**
     * 同期用オブジェクト.
     */
    protected final Object mServiceLock = new Object();

    /**
     * クライアントサービスがバインド済であるか.
     */
    protected boolean mServiceBound = false;

    /**
     * サービスがコールバックの登録済みか
     */
    protected boolean mServiceCallbackRegisted = false;

    /**
     * サービスIF
     */
    private IRemoteSupportService mRemoteSupportService = null;

    /**
     * サービスのIntent
     */
    protected Intent mServiceIntent = null;

    /**
     * サービスのコネクションを取得.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        /**
         * サービスIFをmRemoteSupportServiceに代入.
         */
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Runs on the main thread when the remote support service binds. The lock keeps the
            // interface, the bound flag and the callback flag consistent with
            // unbindRemoteSupportService and onPause, which check them under the same lock.
            synchronized (mServiceLock) {
                try {
                    mRemoteSupportService = IRemoteSupportService.Stub.asInterface(iBinder);
                    // mServiceBound is set before the callback is registered. If registerCallback
                    // throws, the binding is still recorded and later unbound, while
                    // mServiceCallbackRegisted stays false, so onResume retries the registration.
                    mServiceBound = true;

                    // コールバックの登録
                    Log.d(TAG, "call registerCallback()");
                    mRemoteSupportService.registerCallback(mRemoteSupportServiceCallback);
                    mServiceCallbackRegisted = true;
                    // 状態取得
                    Log.d(TAG, "call getRemoteServiceAvailability()");
                    // Any result of this call is not used here. Availability is acted on only in
                    // notifyRemoteServiceAvailability, which depends on the callback registered
                    // just above.
                    mRemoteSupportService.getRemoteServiceAvailability();
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        /**
         * サービスIFをnullにしてバインドを解除.
         */
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service connection is lost; clearing mServiceBound makes the next
            // onResume bind again from the start.
            mRemoteSupportService = null;
            mServiceBound = false;
        }
    };

    /**
     * サービスコールバックから呼び出されるメソッドの定義.
     */
    private IRemoteSupportServiceCallback mRemoteSupportServiceCallback = new IRemoteSupportServiceCallback.Stub() {
        // Invoked by the remote support service on a binder thread, not the UI thread; reason is
        // only logged.
        @Override
        public void notifyRemoteServiceAvailability(boolean available, String reason)
                throws RemoteException {
            Log.d(TAG, "notifyRemoteServiceAvailability available:" + available + " reason:" + reason);
            if (!available) {
                // リモートサポートサービス利用不可
                // finish.
                Log.d(TAG, "RemoteSupportService unavailabled! finish.");
                try {
                    // The flag check avoids unregistering a second time if onPause already removed
                    // the callback. A RemoteException is only logged, so the activity still closes
                    // below.
                    if (mServiceCallbackRegisted) {
                        // コールバック登録解除
                        Log.d(TAG, "call unregisterCallback()");
                        mRemoteSupportService.unregisterCallback(mRemoteSupportServiceCallback);
                        mServiceCallbackRegisted = false;
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }
                // RESULT_CANCELED tells the caller that no connection was made, the same result
                // the abort path returns.
                setResult(RESULT_CANCELED);
                finish();
            } else {
                // リモートサポートサービス利用可
                // モニタリング状態フラグをリセットする
                Log.d(TAG, "RemoteSupportService setSupportState(0)");
                // A RemoteException from this call is not caught here and leaves the callback, as
                // its signature declares.
                mRemoteSupportService.setSupportState(0);
            }
        }
    };

    /**
     * リモートサポートサーバとの接続が完了したことをUIスレッドで通知する
     */
    private final Handler mHandler = new Handler();

    /**
     * リモートサポートサーバとの接続が完了しているか.
     */
    private boolean mIsConnected = false;

    /**
     * リモートサポートサーバとの接続が完了し次第呼び出される.
     */
    private final Runnable mOnConnected = new Runnable() {

        // Runs on the UI thread because onConnected posts it to mHandler, which was created on the
        // main thread with the activity. Setting mIsConnected here makes onDestroy pass false to
        // unbindService instead of true.
        @Override
        public void run() {
            // 接続済にフラグを立てる
            mIsConnected = true;
            // リモートサポートメニュー を閉じるキーメッセージを送信
            sendMenuCloseMessage();
            // 正常にリモートサポートサーバとの接続が完了したことを結果で示す
            setResult(RESULT_OK);

            // finish
            finish();
        }
    };

    /**
     * オペレータクライアント基盤サービスのコールバック.
     */
    private final IOruServiceCallback mCallback = new IOruServiceCallback.Stub() {

        // Only onConnected and onStopped act on this screen; the other events are received and
        // ignored while connecting.
        @Override
        public void onRemoteControlRequested(boolean acceptsPermanently) throws RemoteException {
            // 接続動作中なので使わない

        }

        @Override
        public void onRemoteControlPermitted(int how) throws RemoteException {
            // 接続完了直前なのでこの情報は使わない

        }

        // Called on a binder thread; posting to mHandler moves setResult and finish() onto the UI
        // thread.
        @Override
        public void onConnected() throws RemoteException {
            // 接続完了を通知
            mHandler.post(mOnConnected);
        }

        @Override
        public void onStopRequested() throws RemoteException {
            // 接続完了直後なので使わない

        }

        // The check of the flag and the restart run under mServiceLock, so they cannot interleave
        // with onServiceConnected or with an abort's stop().
        @Override
        public void onStopped() throws RemoteException {
            // synchronized実装のため同期。
            synchronized (mServiceLock) {
                // サービスの停止が完了したら
                // 再度 start を呼び出す
                if (mNeedsStartOnStopped) {
                    // Once only: a later stop, such as the user's abort, is not followed by a start.
                    mNeedsStartOnStopped = false;
                    // 再度サービスを開始
                    Log.d(TAG, "start on stopped..");
                    try {
                        // This only runs when onServiceConnected saw START_STOPPING. Here a
                        // second START_STOPPING is treated as an error, because the stop has just
                        // completed.
                        int resultCode = start();
                        // Only START_OK is accepted here; every other code throws InternalError
                        // out of this binder callback.
                        switch (resultCode) {
                            case OruServiceBase.START_OK:
                                Log.d(TAG, "start ok onStopped.");
                                break;
                            case OruServiceBase.START_ALREADY_STARTED:
                                // おかしい..
                                throw new InternalError("service is already stareted.");
                            case OruServiceBase.START_STOPPING:
                                throw new InternalError("service is stopping.");
                            default:
                                // Any unexpected code is put into the message, so a result of -1,
                                // for example, reads "start() failed(-1)."
                                throw new InternalError(String.format("start() failed(%d).", resultCode));
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, e.toString());
                        // The RemoteException is logged and turned into InternalError, the same
                        // handling onServiceConnected uses.
                        throw new InternalError("remote exception occured.");
                    }
                }
            }
        }

        @Override
        public void onRebootRequested() throws RemoteException {
            // 接続動作中なので使わない

        }

        @Override
        public void onRebootPermitted(boolean arg) throws RemoteException {
            // 接続動作中なので使わない

        }

        @Override
        public void onInterruptRequested() throws RemoteException {
            // 接続動作中なので使わない

        }
    };

    /**
     * 画面を初期化する
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // finish() only marks the activity to close, so on a non-target device the layout and
        // abort button below are still set up.
        super.onCreate(savedInstanceState);
        // 対象機種でない場合は終了する
        if (!CheckTargetDevice.isTargetDevice()) {
            finish();
        }

        setContentView(R.layout.connect, R.string.screen_id_connect);
        setAbortButton();
    }

    /**
     * サービスをバインド解除してオペレータクライアント基盤を停止する.
     */
    @Override
    public void onDestroy() {
        // All of the release runs under mServiceLock, so start() from onStopped or
        // onServiceConnected cannot run while the services are being released.
        synchronized (mServiceLock) {
            // オペレータクライアント基盤のSTOPイベントを受け取らなくする
            try {
                // If unregistering throws, the stack trace is printed and the unbinding below
                // still runs.
                mService.unregisterCallback(mCallback);
            } catch (RemoteException exception) {
                exception.printStackTrace();
            }

            // オペレータクライアント基盤をバインド解除
            if (mIsConnected) {
                // Passes false once mOnConnected has run. Before that it passes true, the same
                // argument the abort path uses to stop the service by unbinding.
                unbindService(false);
            } else {
                unbindService(true);
            }

            // リモートサポートサービスをバインド解除
            unbindRemoteSupportService(false);

        }

        super.onDestroy();
    }

    /**
     * リモートサポートサービスをバインド解除
     */
    protected void unbindRemoteSupportService(boolean stopsService) {
        // Does nothing unless the remote support service is bound, so a second call, or a call
        // after onServiceDisconnected, has no effect.
        synchronized (mServiceLock) {
            if (mServiceBound) {
                try {
                    if (mServiceCallbackRegisted) {
                        // コールバック登録解除
                        Log.d(TAG, "call unregisterCallback()");
                        mRemoteSupportService.unregisterCallback(mRemoteSupportServiceCallback);
                        mServiceCallbackRegisted = false;
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }
                // The bound flag is cleared before unbinding, even when unregisterCallback failed,
                // so the ServiceConnection is unbound at most once per binding.
                mServiceBound = false;
                unbindService(mServiceConnection);
            }
        }
    }

    /**
     * サービスの状態からバインドする.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG, getLocalClassName() + ".onResume");
        // Binds on the first resume and after a disconnect. Otherwise it only restores the
        // callback that onPause removed and asks for availability again, so returning to this
        // screen re-checks the service.
        if (!mServiceBound) {
            // サービスからバインドし直す
            mServiceIntent = new Intent(IRemoteSupportService.class.getName());
            // リモートサポートサービスが存在するかチェック
            ResolveInfo resolveInfo = getPackageManager().resolveService(mServiceIntent, 0);
            // リモートサポートアプリがインストールされていない場合
            if (resolveInfo == null) {
                // The remote support service is looked up with its interface name as the intent
                // action. If nothing resolves, the screen closes with the default result.
                Log.v(TAG, "service RemoteSupportService not found. finish.");
                finish();
                return;
            }
            Log.v(TAG, "rebind");
            // The reply arrives later in mServiceConnection.onServiceConnected, which registers
            // the callback and asks for availability.
            bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            try {
                // The check stops the callback from being registered twice when onPause did not
                // remove it, for example when unregisterCallback threw there.
                if (!mServiceCallbackRegisted) {
                    // コールバック登録
                    Log.d(TAG, "call registerCallback()");
                    mRemoteSupportService.registerCallback(mRemoteSupportServiceCallback);
                    mServiceCallbackRegisted = true;
                }
                // 状態取得
                Log.d(TAG, "call getRemoteServiceAvailability()");
                mRemoteSupportService.getRemoteServiceAvailability();
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * リモートサポートサービスのコールバック登録を解除する.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Log.v(TAG, getLocalClassName() + ".onPause");

        // Only the callback is removed and the binding stays, so onResume can register again
        // without rebinding. While the screen is paused, no availability notices are received.
        synchronized (mServiceLock) {
            // リモートサポートサービスのコールバック登録解除
            if (mServiceBound) {
                try {
                    if (mServiceCallbackRegisted) {
                        // コールバック登録解除
                        Log.d(TAG, "call unregisterCallback()");
                        mRemoteSupportService.unregisterCallback(mRemoteSupportServiceCallback);
                        mServiceCallbackRegisted = false;
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    }

    /**
     * 接続中のアボートが完了したときに呼ばれる.
     *
     * @param aborted アボートできたかどうか
     */
    @Override
    protected void onConfirmAbortCompleted(boolean aborted) {
        // When aborted is false, nothing happens and the connect screen stays open.
        if (aborted) {
            // サービスを停止する
            synchronized (mServiceLock) {
                try {
                    // stop() runs under mServiceLock so it cannot interleave with start() from
                    // onStopped or onServiceConnected. The aborted session is not started again.
                    mNeedsStartOnStopped = false;
                    mService.stop();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // サービスを停止させるためアンバインドする
            unbindService(true);
            // キャンセルを結果として返す
            setResult(RESULT_CANCELED);
            // onDestroy still runs its own release steps afterwards, including another
            // unbindService call chosen by mIsConnected.
            finish();
        }
    }

    /**
     * Overridden hook for the bound operator client base service. The callback is registered
     * before start(), so an onConnected or onStopped caused by this start is not missed.
     */
    @Override
    protected void onServiceConnected() {
        synchronized (mServiceLock) {
            try {
                // サービス開始
                startService(super.mServiceIntent);
                // リモートコールバック登録
                mService.registerCallback(mCallback);

                // サービス開始
                int resultCode = start();
                switch (resultCode) {
                    case OruServiceBase.START_OK:
                        Log.d(TAG, "start ok onServiceConnected.");
                        break;
                    // A session that is already running is treated as an InternalError and is not
                    // reused.
                    case OruServiceBase.START_ALREADY_STARTED:
                        // おかしい..
                        throw new InternalError("service is already stareted.");
                    case OruServiceBase.START_STOPPING:
                        Log.d(TAG, "service is stopping. schdule start on stopped.");
                        // When start() returns START_STOPPING the service is still stopping. This
                        // flag makes onStopped call start() again once the stop has finished,
                        // instead of failing here.
                        mNeedsStartOnStopped = true;
                        break;
                    default:
                        throw new InternalError(String.format("start() failed(%d).", resultCode));
                }
            } catch (RemoteException ie) {
                Log.e(TAG, ie.toString());
                // InternalError is an Error, not an Exception, so nothing here catches it and the
                // hook ends abnormally.
                throw new InternalError("remote exception occured.");
            }
        }
    }

    /**
     * オペレータクライアント基盤を開始する.
     * @return オペレータクライアント基盤開始のリザルトコード
     * @throws RemoteException
     */
    private int start() throws RemoteException {
        // 現在のセッション情報を取得
        SessionState sessionState = IntentFactory.getSessionState(getIntent());
        // The session state is read from the launch intent each time start() runs, so the deferred
        // start in onStopped uses the same endpoint as the first attempt.
        OperatorEndPoint ep = sessionState.getEndPoint();

        // Returns the service's result code unchanged for callers to compare with the
        // OruServiceBase START_ constants. The endpoint supplies the address, port, relay use and
        // session id; the session state supplies the active function, permanent remote control
        // acceptance and operation log.
        return mService.start(ep.getAddress(),
                ep.getPortNumber(),
                ep.getUsesRelay(),
                ep.getSessionId(),
                sessionState.getActiveFunction(),
                sessionState.getAcceptesRemoteControlPermanently(),
                sessionState.getOperationLog(),
                getUserId_2());
    }

    /**
     * インフォメーションの表示
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item opens InformationActivity, because item is not inspected.
        // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps that screen out of the recent tasks list.
        Intent intent = new Intent(getApplicationContext(), InformationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
        // The superclass result is returned, so its own handling of the item still runs.
        return super.onOptionsItemSelected(item);
    }
}
