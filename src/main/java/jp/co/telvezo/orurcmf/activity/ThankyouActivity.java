/*
 * Shows the end-of-session screen. It lists the operation log carried by its launch intent, then
 * asks a service to clear that log and to stop the interrupted view. It also binds to the remote
 * support service, found by the service interface's name as the intent action. While the activity
 * is resumed it keeps a callback registered and asks for availability, and the answer arrives in
 * notifyRemoteServiceAvailability. That callback either sets the support state or, if the service
 * is unavailable, unregisters and finishes with RESULT_CANCELED. onPause removes the callback, and
 * onDestroy removes it and unbinds.
 */
package jp.co.telvezo.orurcmf.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import jp.co.telvezo.orurcmf.CheckTargetDevice;
import jp.co.telvezo.orurcmf.IntentFactory;
import jp.co.telvezo.orurcmf.R;
import jp.co.velralio.advop.remotesupport.IRemoteSupportService;
import jp.co.velralio.advop.remotesupport.IRemoteSupportServiceCallback;

public class ThankyouActivity extends BaseActivity {

	// Constants
	private static final String TAG = "ThankyouActivity";

	protected final Object mServiceLock = new Object();
	protected boolean mServiceBound = false;
	/**
	 * True while mRemoteSupportServiceCallback is registered; each unregistering path checks it
	 * and skips the call when nothing is registered.
	 */
	protected boolean mServiceCallbackRegisted = false;
	private IRemoteSupportService mRemoteSupportService = null;
	protected Intent mServiceIntent = null;

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (mServiceLock) {
				try {
					mRemoteSupportService = IRemoteSupportService.Stub
							.asInterface(service);
					mServiceBound = true;

					// The callback is registered before the availability query so it is already in
					// place to receive the answer.
					Log.d(TAG, "call registerCallback()");
					mRemoteSupportService
							.registerCallback(mRemoteSupportServiceCallback);
					mServiceCallbackRegisted = true;

					Log.d(TAG, "call getRemoteServiceAvailability()");
					mRemoteSupportService.getRemoteServiceAvailability();
				} catch (RemoteException e) {
					Log.e(TAG, e.toString());
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mRemoteSupportService = null;
			mServiceBound = false;
		}
	};
	private IRemoteSupportServiceCallback mRemoteSupportServiceCallback = new IRemoteSupportServiceCallback.Stub() {
		@Override
		public void notifyRemoteServiceAvailability(boolean available,
				String reason) throws RemoteException {
			Log.d(TAG, "notifyRemoteServiceAvailability available:"
					+ available + " reason:" + reason);
			if (!available) {
				Log.d(TAG, "RemoteSupportService unavailabled! finish.");
				try {
					// Unregistering before finish stops further notifications to a closing screen;
					// onPause and unbindService then see the cleared flag and skip it.
					if (mServiceCallbackRegisted) {
						Log.d(TAG, "call unregisterCallback()");
						mRemoteSupportService
								.unregisterCallback(mRemoteSupportServiceCallback);
						mServiceCallbackRegisted = false;
					}
				} catch (RemoteException e) {
					Log.e(TAG, e.toString());
				}
				setResult(RESULT_CANCELED);
				finish();
			} else {
				Log.d(TAG, "RemoteSupportService setSupportState(0)");
				mRemoteSupportService.setSupportState(0);
			}
		}
	};



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!CheckTargetDevice.isTargetDevice()) {
			finish();
			// Returning skips the layout and log setup on devices that are not targeted.
			return;
		}
		setContentView(R.layout.thankyou, R.string.screen_id_thankyou);
		setBackKeyAsAbort(false);

		findViewById(R.id.bt_quit).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setResult(RESULT_CANCELED);
						finish();
					}
				});

		// The log is read from the launch intent before the clear request below is sent, so the
		// screen keeps its own copy.
		TextView log = (TextView) findViewById(R.id.Log);
		log.append(this.getString(R.string.notify_finished) + "\n");
		String[] opLog = IntentFactory.getOperationLog(getIntent());
		if (opLog != null && opLog.length > 0) {
			// Entries are appended from the last index down: for ["a", "b", "c"] the view shows c,
			// b, a under the finished notice.
			for (int i = opLog.length - 1; i >= 0; --i) {
				log.append(opLog[i] + "\n");
			}
		}

		// clear whole operation log data
		startService(IntentFactory.createClearIntent(this));
		// finish InterruptedActivity
		startService(IntentFactory.createStopInterruptedViewIntent(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, getLocalClassName() + ".onResume");
		// On the first resume the service is bound. If no service resolves for the action name,
		// availability can never be reported, so the screen closes.
		if (!mServiceBound) {
			mServiceIntent = new Intent(IRemoteSupportService.class.getName());
			if (getPackageManager().resolveService(mServiceIntent, 0) == null) {
				Log.v(TAG, "service RemoteSupportService not found. finish.");
				finish();
				return;
			}
			Log.v(TAG, "rebind");
			bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		} else {
			// Already bound: re-register the callback that onPause removed and ask again, so
			// availability is checked on every resume.
			try {
				if (!mServiceCallbackRegisted) {
					Log.d(TAG, "call registerCallback()");
					mRemoteSupportService
							.registerCallback(mRemoteSupportServiceCallback);
					mServiceCallbackRegisted = true;
				}
				Log.d(TAG, "call getRemoteServiceAvailability()");
				mRemoteSupportService.getRemoteServiceAvailability();
			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, getLocalClassName() + ".onPause");
		// The binding stays while the activity is paused; only the callback is removed, so
		// notifications stop until onResume registers it again.
		synchronized (mServiceLock) {
			if (mServiceBound) {
				try {
					if (mServiceCallbackRegisted) {
						Log.d(TAG, "call unregisterCallback()");
						mRemoteSupportService
								.unregisterCallback(mRemoteSupportServiceCallback);
						mServiceCallbackRegisted = false;
					}
				} catch (RemoteException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG, getLocalClassName() + ".onDestroy");
		unbindService(false);
	}

	protected void unbindService(boolean stopingLocalService) {
		synchronized (mServiceLock) {
			if (mServiceBound) {
				try {
					// The callback is unregistered while the connection still exists, and
					// mServiceBound is cleared before unbinding so that a repeat call does
					// nothing.
					if (mServiceCallbackRegisted) {
						Log.d(TAG, "call unregisterCallback()");
						mRemoteSupportService
								.unregisterCallback(mRemoteSupportServiceCallback);
						mServiceCallbackRegisted = false;
					}
				} catch (RemoteException e) {
					Log.e(TAG, e.toString());
				}
				mServiceBound = false;
				unbindService(mServiceConnection);
			}
		}
	}

	@Override
	protected void onConfirmAbortCompleted(boolean aborted) {
		// Only a confirmed abort closes the screen, with RESULT_CANCELED.
		if (aborted) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item opens InformationActivity, kept out of the recent-apps list.
		Intent i = new Intent(getApplicationContext(),
				InformationActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(i);
		return super.onOptionsItemSelected(item);
	}

}
