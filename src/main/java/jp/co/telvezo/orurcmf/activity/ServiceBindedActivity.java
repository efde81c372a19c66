/*
 * Binds the activity to the local OruService on a worker thread when it is created, and unbinds it
 * on destroy, so subclasses can use the IOruService proxy. The connection callback sets mService
 * and mServiceBound under mServiceLock. It then posts onServiceConnected(), so subclasses act only
 * once the proxy is set. onSetupServiceIntent() lets subclasses adjust the intent before binding.
 */
package jp.co.telvezo.orurcmf.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import jp.co.telvezo.oru.service.IOruService;
import jp.co.telvezo.orurcmf.CheckTargetDevice;
import jp.co.telvezo.orurcmf.OruService;

public class ServiceBindedActivity extends BaseActivity {

	/**
	 * Created together with the activity, so posted runnables run on the looper of the thread that
	 * constructed it.
	 */
	private Handler mHandler = new Handler();

	protected final Object mServiceLock = new Object();
	protected boolean mServiceBound = false;
	protected IOruService mService = null;
	protected Intent mServiceIntent = null;

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (mServiceLock) {
				mService = IOruService.Stub.asInterface(service);
				mServiceBound = true;
			}
			// Posting runs the subclass hook after the lock is released, on the handler's looper
			// rather than inside the connection callback.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					ServiceBindedActivity.this.onServiceConnected();
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (mServiceLock) {
				mService = null;
				mServiceBound = false;
			}
		}
	};

	protected void onServiceConnected() {
	}

	/**
	 * Called on the worker thread just before bindService, so subclasses can put extras on the
	 * intent that is bound and later passed to stopService.
	 */
	protected void onSetupServiceIntent(Intent serviceIntent) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!CheckTargetDevice.isTargetDevice()) {
			finish();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!mServiceBound) {
					mServiceIntent = new Intent(ServiceBindedActivity.this,
							OruService.class);
					onSetupServiceIntent(mServiceIntent);
					bindService(mServiceIntent, mServiceConnection,
							Context.BIND_AUTO_CREATE);
				}
			}
		}).start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindService(false);
	}

	protected void unbindService(boolean stopingLocalService) {
		synchronized (mServiceLock) {
			if (mServiceBound) {
				// Clearing the flag first makes a second call, such as onDestroy after an explicit
				// unbind, do nothing instead of unbinding the connection again.
				mServiceBound = false;
				unbindService(mServiceConnection);
				if (stopingLocalService) {
					stopService(mServiceIntent);
				}
			}
		}
	}
}
