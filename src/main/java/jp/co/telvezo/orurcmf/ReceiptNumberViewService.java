/*
 * Shows the receipt-number overlay managed by ResolverViewServiceBase while binding to an external
 * remote-support AIDL service to learn whether remote support can be used. On creation it binds by
 * action name. Once connected, it registers a callback and asks for availability; an unavailable
 * report unbinds and stops this service. mServiceLock guards the binding state between the
 * connection callback and the unbind path. The remaining hooks supply resource-based
 * configuration: floating view placement, the web API server, resolve and revoke retry settings,
 * the view implementation and a task that resumes the app's activity.
 */
package jp.co.telvezo.orurcmf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;

import jp.co.telvezo.android.view.floating.FloatingViewParams;
import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oru.service.ResolverViewImpl;
import jp.co.telvezo.oru.service.ResolverViewServiceBase;
import jp.co.telvezo.oru.service.ResolverViewStub;
import jp.co.telvezo.oru.task.Config;
import jp.co.telvezo.oru.webapi.ServerConfig;
import jp.co.velralio.advop.remotesupport.IRemoteSupportService;
import jp.co.velralio.advop.remotesupport.IRemoteSupportServiceCallback;

/**
 * 受付番号表示サービス
 */
public class ReceiptNumberViewService
			extends ResolverViewServiceBase
{
	private static final String TAG = "ReceiptNumberViewService";

	protected final Object	mServiceLock		= new Object();
	/**
	 * True only between onServiceConnected and an unbind or disconnect; unbindService checks it
	 * under mServiceLock.
	 */
	protected boolean		mServiceBound		= false;
	// リモートサポート サービス
	private IRemoteSupportService	mRemoteSupportService = null;
	protected Intent		mServiceIntent		= null;

	@Override
	public void onCreate() {
		super.onCreate();

		if (!CheckTargetDevice.isTargetDevice())
		stopSelf();

		// リモートサポートサービスバインド
		if(!mServiceBound) {
			// The Intent names the service by the AIDL interface's fully qualified class name,
			// used as the action.
			mServiceIntent = new Intent(IRemoteSupportService.class.getName());

			// resolveService returns null when no installed service handles that action, and
			// stopSelf is then requested.
			if(getPackageManager().resolveService(mServiceIntent, 0 ) == null) {
				Log.v(TAG, "service RemoteSupportService not found. finish.");
				stopSelf();
			}

			bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Teardown order is foreground removal, then revoke with the wait time from resources in
		// milliseconds, then unbind; unbindService does nothing if the service was never bound or
		// is already unbound.
		stopForeground(true);
		// 破棄タスクの待機時間取得
		Resources res = getResources();
		int timeoutMilis = res.getInteger(R.integer.orsdp1_revoke_task_wait_millis);
		revoke(timeoutMilis);
		unbindService(false);
	}

	// リモートサポートサービスアンバインド
	protected void unbindService(boolean stopsService) {
		// A RemoteException from unregisterCallback is only logged, so the flag is still cleared
		// and the connection is still unbound.
		synchronized(mServiceLock) {
			if( mServiceBound ) {
				try {
					mRemoteSupportService.unregisterCallback(mRemoteSupportServiceCallback);
				}
				catch(RemoteException e) {
					Log.e(TAG, e.toString());
				}

				mServiceBound = false;

				unbindService(mServiceConnection);
			}
		}
	}

	// サービスコネクション
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// mServiceBound is set before registerCallback, so if registration throws, the service
			// still counts as bound and a later unbind still releases the connection.
			synchronized(mServiceLock) {
				try {
					mRemoteSupportService = IRemoteSupportService.Stub.asInterface(service);
					mServiceBound = true;
					mRemoteSupportService.registerCallback(mRemoteSupportServiceCallback);
					// The callback is registered before this call, so any availability notice the
					// remote side sends can be received.
					mRemoteSupportService.getRemoteServiceAvailability();			//リモートサポートサービスの利用状態を取得
				}
				catch(RemoteException e) {
					Log.e(TAG, e.toString());
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing mServiceBound here makes later unbindService calls skip both the unregister
			// and the unbind.
			mRemoteSupportService = null;
			mServiceBound = false;
		}
	};

	/* AIDL 用コールバック */
	private IRemoteSupportServiceCallback mRemoteSupportServiceCallback = new IRemoteSupportServiceCallback.Stub() {
		/** リモートサポートの利用状態を通知 */
		@Override
		public void notifyRemoteServiceAvailability( boolean available, String reason ) throws RemoteException {
			// Every notice is logged, but only available == false causes action; a true report
			// changes nothing.
			Log.d(TAG, "notifyRemoteServiceAvailability available:"+available+" reason:"+reason);
			//リモートサポート利用不可時にサービスを終了させる。
			if ( !available ) {
				Log.d(TAG, "RemoteSupportService unavailabled! finish." );
				// Under the lock and only while bound, so onDestroy does not unbind a second time.
				unbindService(false);

				stopSelf();
			}
		}
	};

	@Override
	protected FloatingViewParams createFloatingViewParams() {
		final FloatingViewParams params = new FloatingViewParams();
		// Touchable, and anchored at the top-left corner of the screen.
		params.setTouchable(true)
			  .setGravity(Gravity.LEFT | Gravity.TOP);

		return params;
	}

	@Override
	protected ServerConfig createServerConfig() {
		return new ServerConfig(
				getString(R.string.webapi_hostname),
				getString(R.string.webapi_service_id),
				getString(R.string.webapi_service_company_code));
	}

	@Override
	protected Config createResolveTaskConfig() {
		Resources res = getResources();
		// Same argument order as the other Config objects (maximum retry count, retry interval,
		// wait for abort), with the revoke task using its own set below.
		return new Config(
				res.getInteger(R.integer.orsdp1_resolve_task_retry_count_max),
				res.getInteger(R.integer.orsdp1_resolve_task_retry_interval_millis),
				res.getInteger(R.integer.orsdp1_resolve_task_wait_for_abort_millis)
			);
	}

	@Override
	protected Config createRevokeTaskConfig() {
		Resources res = getResources();
		return new Config(
				res.getInteger(R.integer.orsdp1_revoke_task_retry_count_max),
				res.getInteger(R.integer.orsdp1_revoke_task_retry_interval_millis),
				res.getInteger(R.integer.orsdp1_revoke_task_wait_for_abort_millis)
			);
	}

	@Override
	protected ResolverViewStub.IViewImpl createViewImpl() {
		OruApplication app = (OruApplication)getApplication();
		ProxyProperties proxyProp = app.getProxyProperties();
		// The layout and view ids, the brace and timeout strings, the application's proxy settings
		// and mOnResumeTask go to ResolverViewImpl; createOnResumeTask returns that same Runnable
		// instance.
		return new ResolverViewImpl(
			this,
			R.layout.receipt_number,
			R.id.icon,
			R.id.receiptNum,
			R.id.processImageView,
			R.string.resolve_receipt_number_left_brace,
			R.string.resolve_receipt_number_right_brace,
			R.string.resolve_receipt_number_label_timeout,
			proxyProp,
			mOnResumeTask
		);
	}

	// リモートサポート終了時、レジュームタスク
	private final Runnable mOnResumeTask = new Runnable() {
		@Override
		public void run() {
			// レジューム
			final Intent intent = IntentFactory.createResumeIntent(ReceiptNumberViewService.this);
			// NEW_TASK is required to start an activity from a service context;
			// EXCLUDE_FROM_RECENTS keeps the resumed task out of the recents list.
			intent.addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
					Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				);
			startActivity(intent);
		}
	};

	@Override
	protected Runnable createOnResumeTask() {
		return mOnResumeTask;
	}

	/**
	 * サービス開始
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int ret = super.onStartCommand(intent, flags, startId);
		// The target-device check runs after the base class has handled the Intent, and the base
		// return value is returned either way.
		if (!CheckTargetDevice.isTargetDevice())
		stopSelf();
		return ret;
	}
}
