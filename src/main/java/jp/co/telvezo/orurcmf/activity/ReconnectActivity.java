/*
 * Asks the user whether to reconnect a remote session, once it has confirmed the device is a
 * target and stopped the interrupted-session view. Yes returns RESULT_OK with the session state
 * put into the launching intent. No writes the operation log into that intent and asks the user to
 * confirm the abort, which returns RESULT_CANCELED. While visible, the screen binds to the remote
 * support service under mServiceLock: it binds or re-registers the callback on resume, drops the
 * callback on pause and unbinds on destroy. A missing or unavailable service closes the screen.
 */
package jp.co.telvezo.orurcmf.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import jp.co.telvezo.oru.base.SessionState;
import jp.co.telvezo.orurcmf.CheckTargetDevice;
import jp.co.telvezo.orurcmf.IntentFactory;
import jp.co.telvezo.orurcmf.R;
import jp.co.velralio.advop.remotesupport.IRemoteSupportService;
import jp.co.velralio.advop.remotesupport.IRemoteSupportServiceCallback;

public class ReconnectActivity extends BaseActivity {
	
	private static final String TAG = "ReconnectActivity";
	
	// サービスロックオブジェクト
	protected final Object mServiceLock = new Object();
	// サービスバインド状態
	protected boolean mServiceBound = false;
	// サービスコールバック登録状態
	protected boolean mServiceCallbackRegisted = false;
	// リモートサポートサービス呼び出しオブジェクト
	private IRemoteSupportService mRemoteSupportService = null;
	// サービスインテント
	protected Intent mServiceIntent = null;
	
	/**
	 * Both values are read from the launching intent in onCreate and written back into it for the
	 * result: the session state on Yes, the log on No.
	 */
	private String[] mOperationLog;
	private SessionState mSessionState;
	/**
	 * The launching intent is reused as the result intent for every outcome, so the caller also
	 * gets back whatever extras it arrived with.
	 */
	private Intent intent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Non-target devices close at once; the return keeps the layout and listeners from being
		// set up.
		if (!CheckTargetDevice.isTargetDevice()) {
			finish();
			return;
		}
		setContentView(R.layout.reconnect, R.string.screen_id_reconnect);
		intent = getIntent();
		findViewById(R.id.bt_yes).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses the mSessionState read at the end of onCreate; a click cannot arrive before
				// onCreate returns.
				IntentFactory.setupResolveResultIntent(intent, mSessionState);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		findViewById(R.id.bt_no).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The log goes into the intent before the dialog opens, so a confirmed abort
				// returns it with RESULT_CANCELED.
				IntentFactory.setupResolveResultIntent(intent, mOperationLog);
				showConfirmAbortDialog();
			}
		});
		// Filled after the listeners are attached, which is enough because they read these fields
		// only when clicked.
		mSessionState = IntentFactory.getSessionState(intent);
		mOperationLog = IntentFactory.getOperationLog(intent);
		
		// 中断画面の表示を停止する
		startService(IntentFactory.createStopInterruptedViewIntent(this));
	}
    
    /**
	 * 画面が開始状態になった際の呼出し.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		Log.v(TAG, getLocalClassName() + ".onResume");
		
		// Same flow as the other bound screens: bind if not bound, otherwise re-register the
		// callback that onPause removed and query availability again.
		if(!mServiceBound){
			// 未バインド時
			mServiceIntent = new Intent(IRemoteSupportService.class.getName());

			// サービスが登録されていない場合は処理終了にする
			if (getPackageManager().resolveService(mServiceIntent, 0) == null) {
				Log.v(TAG, "service RemoteSupportService not found. finish.");
				finish();
				return;
			}
			
			Log.v(TAG, "rebind");
			// Callback registration and the availability query follow later, in
			// onServiceConnected.
			bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			// バインド済み
			try {
				if (!mServiceCallbackRegisted) {
					Log.d(TAG, "call registerCallback()");
					mRemoteSupportService.registerCallback(mRemoteSupportServiceCallback);
					mServiceCallbackRegisted = true;
				}
				// サービス状態通知呼び出し
				Log.d(TAG, "call getRemoteServiceAvailability()");
				mRemoteSupportService.getRemoteServiceAvailability();
			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
			}
		}
	}
	
	/**
	 * 画面がポーズ状態になった際の呼出し.
	 */
	@Override
	protected void onPause() {
		super.onPause();
        
		Log.v(TAG, getLocalClassName() + ".onPause");
		
		// Only the callback is removed on pause; the binding lasts until onDestroy.
		synchronized (mServiceLock){
			if(mServiceBound){
				try {
					// サービスへのコールバック登録を解除
					if (mServiceCallbackRegisted) {
						Log.d(TAG, "call unregisterCallback()");
						mRemoteSupportService.unregisterCallback(mRemoteSupportServiceCallback);
						mServiceCallbackRegisted = false;
					}
				} catch (RemoteException e1) {
					Log.e(TAG, e1.toString());
				}
			}
		}
	}
    
    /**
     * 画面が終了状態になった際の呼出し.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, getLocalClassName() + ".onDestroy");
		// Removes the callback and the binding; does nothing when the service is not marked bound.
		unbindService(false);
    }
    
 	/**
 	 * サービスアンバイド処理
 	 *
 	 * @param stopsService サービス停止フラグ
 	 */
 	protected void unbindService(boolean stopsService) {
 
 		// The callback is unregistered while still bound, and the flag is cleared before
 		// unbinding. The guard keeps a repeated call from unbinding the same connection twice.
 		synchronized (mServiceLock) {
 			if(mServiceBound){
 				try {
 					if (mServiceCallbackRegisted) {
						Log.d(TAG, "call unregisterCallback()");
						mRemoteSupportService.unregisterCallback(mRemoteSupportServiceCallback);
						mServiceCallbackRegisted = false;
					}
 				} catch (RemoteException e1) {
					Log.e(TAG, e1.toString());
				}
 				mServiceBound = false;
 				
 				// unbindService
 				unbindService(mServiceConnection);
 			}
 		}
 	}

 	/*******************************************/
	 /**
	  * サービスコネクション
	  *
	  * コールバック
	  * onServiceConnected()
	  * onServiceDisconnected()
	  */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// サービスロック
			synchronized (mServiceLock) {
				// mServiceBound is set before registerCallback, so a RemoteException still leaves
				// the binding to be released in onDestroy, and the next onResume retries the
				// registration.
				try {
					// サービスのリモートオブジェクトを取得
					mRemoteSupportService = IRemoteSupportService.Stub.asInterface(service);
					// サービス接続状態の更新
					mServiceBound = true;
					// サービス状態通知のコールバック登録呼び出し
					Log.d(TAG, "call registerCallback()");
					mRemoteSupportService.registerCallback(mRemoteSupportServiceCallback);
					// サービスコールバック登録状態の更新
					mServiceCallbackRegisted = true;
					// サービス状態通知呼び出し
					Log.d(TAG, "call getRemoteServiceAvailability()");
					mRemoteSupportService.getRemoteServiceAvailability();
				} catch (RemoteException e) {
					Log.e(TAG, e.toString());
				}
			}
		}

		// Android calls this when the service process goes away; the next onResume sees
		// mServiceBound false and binds again.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// サービスのリモートオブジェクトをクリア
			mRemoteSupportService = null;
			// サービス接続状態の更新
			mServiceBound = false;
		}
	};

	/**
	 * サービス状態の変化通知コールバック
	 */
	private IRemoteSupportServiceCallback mRemoteSupportServiceCallback = 
			new IRemoteSupportServiceCallback.Stub() {
		//サービス状態変化の通知受信
		@Override
		public void notifyRemoteServiceAvailability(boolean available, String reason)
				throws RemoteException {
			// Called through the binder. If the service is unavailable, the callback is dropped
			// and the screen closes as cancelled; if it is available, setSupportState(0) is sent
			// back.
			Log.d(TAG, "notifyRemoteServiceAvailability available:" + available + " reason:" + reason);
			if(!available){
				Log.d(TAG, "RemoteSupportService unavailabled! finish.");
				try {
					// 停止の場合は、コールバック登録を解除して終了する
					if (mServiceCallbackRegisted) {
						Log.d(TAG, "call unregisterCallback()");
						mRemoteSupportService.unregisterCallback(mRemoteSupportServiceCallback);
						mServiceCallbackRegisted = false;
					}
				} catch (RemoteException e1) {
					Log.e(TAG, e1.toString());
				}
				// The caller receives the launching intent with whatever extras it holds at this
				// point.
				setResult(RESULT_CANCELED, intent);
				finish();
			} else {
				// サービスにサポート状態を通知します。
				Log.d(TAG, "RemoteSupportService setSupportState(0)");
				mRemoteSupportService.setSupportState(0);
			}
		}
	};
	
	/**
	 * Called with true by the dialog's Yes handler; false leaves the reconnect prompt open for
	 * another choice.
	 */
	@Override
	protected void onConfirmAbortCompleted(boolean aborted) {
		if (aborted) {
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}

	protected void showConfirmAbortDialog() {
		// Yes reports the abort and closes with RESULT_CANCELED and the launching intent; No
		// reports false and closes nothing.
		final DialogInterface.OnClickListener yesHandler = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int button) {
				onConfirmAbortCompleted(true);
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		};
		final DialogInterface.OnClickListener noHandler = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int button) {
				onConfirmAbortCompleted(false);
			}
		};
		final DialogInterface.OnDismissListener dismissHandler = new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface diag) {
				Log.v(TAG, "Dialog dismissed.");
			}
		};
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.confirm);
		dialog.setMessage(R.string.confirm_to_abort);
		// Key presses while the dialog is open go through the listener from
		// getDialogOnKeyListener().
		dialog.setOnKeyListener(getDialogOnKeyListener());
		dialog.setPositiveButton(R.string.yes, yesHandler);
		dialog.setNegativeButton(R.string.no, noHandler);
		AlertDialog d = dialog.create();
		d.setOnDismissListener(dismissHandler);
		d.show();
		Log.v(TAG, "Dialog shown.");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item opens InformationActivity, kept out of recents; the item id is not
		// checked.
		Intent intent = new Intent(getApplicationContext(), InformationActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
		return super.onOptionsItemSelected(item);
	}

}
