/*
 * Gets a receipt number by running a ReserveTask on its own thread while the screen stays bound to
 * a remote support service. On success, the cookie, receipt number and HTML are put into the
 * launching intent and the activity finishes with RESULT_OK. A failure or an unresolved proxy host
 * shows a retry-or-finish dialog. A proxy authentication request asks for credentials, then starts
 * a new task. The service is bound and its callback registered in onResume, and the callback is
 * unregistered in onPause. The service is unbound in onDestroy. If the service reports it is
 * unavailable, the activity finishes with RESULT_CANCELED.
 */
package jp.co.telvezo.orurcmf.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.MenuItem;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oru.task.Config;
import jp.co.telvezo.oru.task.ReserveTask;
import jp.co.telvezo.oru.webapi.ReserveResult;
import jp.co.telvezo.orurcmf.CheckTargetDevice;
import jp.co.telvezo.orurcmf.IntentFactory;
import jp.co.telvezo.orurcmf.OruApplication;
import jp.co.telvezo.orurcmf.R;
import jp.co.telvezo.orurcmf.dialog.ProxyServerAccountDialog;
import jp.co.velralio.advop.remotesupport.IRemoteSupportService;
import jp.co.velralio.advop.remotesupport.IRemoteSupportServiceCallback;

public class ReserveActivity extends BaseActivity implements ReserveTask.ICallback {
	private static final String TAG = "ReserveActivity";

	/**
	 * Created while the activity is being built on the main thread, so the task callbacks posted
	 * to it run on that thread.
	 */
	private final Handler mHandler = new Handler();

	private Thread mThread = null;
	private ReserveTask mReserveTask = null;

	/**
	 * Guards mServiceBound and callback registration in connect, pause and unbind.
	 */
	protected final Object mServiceLock = new Object();
	protected boolean mServiceBound = false;
    protected boolean mServiceCallbackRegisted = false;
	private IRemoteSupportService mRemoteSupportService = null;
	protected Intent mServiceIntent = null;

	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			synchronized (mServiceLock) {
				try {
					// Registers the callback before asking for availability, so the answer comes
					// back through notifyRemoteServiceAvailability. If a RemoteException occurs,
					// it is only logged, and any flags set before it stay set.
					mRemoteSupportService = IRemoteSupportService.Stub.asInterface(service);
					mServiceBound = true;
		            mRemoteSupportService.registerCallback( mRemoteSupportServiceCallback );
		            mServiceCallbackRegisted = true;
		            mRemoteSupportService.getRemoteServiceAvailability();
				} catch (RemoteException e) {
					Log.e(TAG, e.toString());
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing mServiceBound makes the next onResume bind again.
			mRemoteSupportService = null;
			mServiceBound = false;
		}

	};

    private IRemoteSupportServiceCallback mRemoteSupportServiceCallback = new IRemoteSupportServiceCallback.Stub() {
        @Override
        public void notifyRemoteServiceAvailability(boolean isAvailable, String reason) throws RemoteException {

            Log.d( TAG, String.format( "notifyRemoteServiceAvailability available:%b reason:%s", isAvailable, reason ) );

            // Reports that the service is available are only logged. An unavailable report
            // unregisters the callback once, then cancels and finishes.
            if( !isAvailable ){// 利用不可になった場合
                Log.d( TAG, "RemoteSupportService unavailabled! finish." );
                try {
                    if( mServiceCallbackRegisted ){
                        Log.d( TAG, "call unregisterCallback()" );
                        mRemoteSupportService.unregisterCallback( mRemoteSupportServiceCallback );
                        mServiceCallbackRegisted = false;
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }

                // 中断
                setResult( RESULT_CANCELED );
               	finish();
            }
        }
    };

	/**
	 * Shared by the retry dialog and by the cancel button of the proxy account dialog. It aborts
	 * the running task, then cancels and finishes.
	 */
	private final DialogInterface.OnClickListener mNegativeHandler = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			mReserveTask.abort();
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // On a non-target device the method returns before any layout or task is created, so
        // mReserveTask stays null.
        if ( ! CheckTargetDevice.isTargetDevice() ) {
           	finish();
           	return;
        }

		setContentView(R.layout.reserve, R.string.screen_id_reserve);
		setAbortButton();
		// The task starts here, before onResume binds the service, so the reservation and the
		// availability check run side by side.
		runReserveTaskThread();
	}

    @Override
    protected void onResume() {
        super.onResume();
        Log.v( TAG, getLocalClassName() + ".onResume" );
		// When not bound, the service is resolved by its interface name and the activity finishes
		// if none exists. When already bound, the callback dropped in onPause is registered again
		// and availability is asked for again.
		if( !mServiceBound ){
			mServiceIntent = new Intent( IRemoteSupportService.class.getName() );
			if( null == getPackageManager().resolveService( mServiceIntent, 0 ) ) {
				// Service to be bound is not found, finish
				Log.v( TAG, "service RemoteSupportService not found. finish." );
				finish();
				return;
			}
			Log.v( TAG, "rebind" );
			bindService( mServiceIntent, mServiceConnection, BIND_AUTO_CREATE );
		}
		else{
            try {
                if( !mServiceCallbackRegisted ){
                    Log.d( TAG, "call registerCallback()" );
                    mRemoteSupportService.registerCallback( mRemoteSupportServiceCallback );
                    mServiceCallbackRegisted = true;
                }
                Log.d( TAG, "call getRemoteServiceAvailability()" );
                mRemoteSupportService.getRemoteServiceAvailability();
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
		}
    }

	@Override
	protected void onPause(){
		super.onPause();
		Log.v( TAG, getLocalClassName() + ".onPause" );
		// The callback is unregistered but the binding is kept, so no availability reports arrive
		// while paused; onResume registers it again.
		synchronized( mServiceLock ){
			if( mServiceBound ){
				try {
	                if( mServiceCallbackRegisted ){
	                    Log.d( TAG, "call unregisterCallback()" );
	                    mRemoteSupportService.unregisterCallback( mRemoteSupportServiceCallback );
	                    mServiceCallbackRegisted = false;
	                }
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }
			}
		}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		Log.v( TAG, getLocalClassName() + ".onDestroy" );

		// Unbinds before aborting the task. The check guards the case where onCreate finished
		// early and no task exists.
		unbindService( false );

		if (mReserveTask != null) {
			mReserveTask.abort();
		}
	}

	/**
	 * Unregisters the callback before unbinding. Clearing mServiceBound first makes a repeat call
	 * do nothing.
	 */
	protected void unbindService( boolean stopService ){
        synchronized( mServiceLock ){
            if( mServiceBound ){
                try {
                    if( mServiceCallbackRegisted ){
                        Log.d( TAG, "call unregisterCallback()" );
                        mRemoteSupportService.unregisterCallback( mRemoteSupportServiceCallback );
                        mServiceCallbackRegisted = false;
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }
                mServiceBound = false;
                unbindService( mServiceConnection );
            }
        }
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		Log.v( TAG, String.format("onWindowFocusChanged(%s)", String.valueOf(hasFocus)) );
		// Dialogs shown over this activity take window focus, so the task is paused while the
		// retry or proxy dialog is open and resumes once it closes.
		if (hasFocus) {
			mReserveTask.resume();
		} else {
			mReserveTask.pause();
		}
	}


	@Override
	protected void onConfirmAbortCompleted(boolean result) {
		// A true result from the abort confirmation aborts the running task.
		if (result) {
			mReserveTask.abort();
		}
	}

	private void runReserveTaskThread() {
		Log.d(TAG, "Get Receipt Number...");

		Resources res = getResources();
		// The retry count limit, retry interval in milliseconds and abort wait time in
		// milliseconds all come from integer resources.
		Config config = new Config(
				res.getInteger(R.integer.orsdp1_reserve_task_retry_count_max),
				res.getInteger(R.integer.orsdp1_reserve_task_retry_interval_millis),
				res.getInteger(R.integer.orsdp1_reserve_task_wait_for_abort_millis));
		OruApplication app = (OruApplication) getApplication();
		// The proxy is read from the application at each call, so credentials saved by the proxy
		// dialog apply to the retried task.
		ProxyProperties proxyProp = app.getProxyProperties();
		// Each call makes a new task and thread and replaces both fields; the callbacks only act
		// on the task in mReserveTask.
		mReserveTask = new ReserveTask(getConfig(), config, getUserId_2(), proxyProp, this);
		mThread = new Thread(mReserveTask);
		mThread.start();
	}

	private void showContinueDialog() {
		final DialogInterface.OnClickListener yesHandler = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				runReserveTaskThread();
			}
		};

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.error_code_01_030_07);
		dialog.setMessage(R.string.error_desc_01_030_07);
		// The dialog cannot be cancelled, so the only ways out are retry, which starts a new task,
		// or finish.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(getDialogOnKeyListener());
		dialog.setPositiveButton(R.string.retry, yesHandler);
		dialog.setNegativeButton(R.string.finish, mNegativeHandler);
		dialog.show();
	}

	@Override
	public void onSucceeded(final ReserveResult result) {
		Log.d(TAG, "Get Receipt Number succeeded.");
		// Task callbacks are posted to mHandler so that setResult and finish run on the main
		// thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The launching intent is reused as the result, with the receipt data added to it.
				Intent intent = getIntent();
				IntentFactory.setupReserveResultIntent(intent, result.cookie, result.receiptNumber, result.htmlContent);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public void onFailed() {
		Log.d(TAG, "Get Receipt Number failed.");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showContinueDialog();
			}
		});
	}

	/**
	 * Abort is only logged. The paths that abort the task already finish the activity or happen in
	 * onDestroy.
	 */
	@Override
	public void onAborted( final ReserveResult result ) {
		Log.d(TAG, "Get Receipt Number aborted.");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item opens InformationActivity, kept out of recents, and still passes the item
		// to super.
		Intent intent = new Intent(getApplicationContext(), InformationActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);

		return super.onOptionsItemSelected(item);
	}
	

    @Override
    public void onRequiredProxyAuthetication() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final OruApplication app = (OruApplication) getApplication();
                final ProxyProperties origin = app.getProxyProperties();

                // The dialog shows the current proxy as host and port, for example "host:8080".
                ProxyServerAccountDialog dialog = new ProxyServerAccountDialog(
                        ReserveActivity.this, 
                        String.format("%s:%d", origin.host, origin.port));
                dialog.setCallback(new ProxyServerAccountDialog.ICallback() {
                    @Override
                    public void onPositiveButtonClicked(DialogInterface dialog, int which, String userName, String password) {
                        // The new proxy keeps the original host, port and exclusion list and adds
                        // the typed user name and password. It is stored in the application before
                        // the task reruns, so the new task reads it.
                        ProxyProperties pp = new ProxyProperties(origin.host, origin.port, origin.exclusionList, userName, password);
                        app.setProxyProperties(pp);                                    
                        runReserveTaskThread();
                        dialog.dismiss();
                    }
                    
                    @Override
                    public void onNegativeButtonClicked(DialogInterface dialog, int which) {
                        mNegativeHandler.onClick(dialog, which);
                    }
                });
                dialog.show();
            }
        });
    }


    @Override
    public void onUnresolvedProxyHost() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An unresolved proxy host gets the same retry-or-finish dialog as a plain
                // failure.
                showContinueDialog();
            }
        });
    }

}
