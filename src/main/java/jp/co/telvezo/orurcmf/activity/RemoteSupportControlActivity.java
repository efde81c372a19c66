/*
 * Runs the on-screen side of a remote support session. It binds to a floating-window service and
 * registers a callback with the inherited service connection. The callback turns the service's
 * requests into remote-control, reboot and progress dialogs. Callback methods only set flags and
 * post tasks to the static handler. Those tasks show or dismiss dialogs and then send the task to
 * the back. Dialog buttons send their answers back through mService. The floating window is
 * started when the activity pauses without finishing and stopped when it resumes, unless a flag
 * for the information, license or EULA screen is set. The static flags are shared by every
 * instance and subclass.
 */
package jp.co.telvezo.orurcmf.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;

import jp.co.telvezo.oru.service.IOruServiceCallback;
import jp.co.telvezo.oru.util.SuspendableDialog;
import jp.co.telvezo.orurcmf.CheckTargetDevice;
import jp.co.telvezo.orurcmf.FloatingIconViewService;
import jp.co.telvezo.orurcmf.IntentFactory;
import jp.co.telvezo.orurcmf.OruService;
import jp.co.telvezo.orurcmf.R;
import jp.co.telvezo.orurcmf.service.IFloatingIconView;

public class RemoteSupportControlActivity extends ServiceBindedActivity {

	/**
	 * Static, so every instance shares one handler; tasks posted from the callback run on its
	 * looper in the order they were posted.
	 */
	protected static final Handler mHandler = new Handler();

	/**
	 * mIsShowInformation is set just before the information screen opens, and the EULA subclass
	 * keeps mIsShowEula true while it is in front; while any of these three flags is true, onPause
	 * leaves the floating window hidden.
	 */
	protected static boolean mIsShowInformation = false;

	protected static boolean mIsShowLicense = false;

	protected static boolean mIsShowEula = false;

	/**
	 * Decides whether onResume brings the remote-control dialog back; it is copied from
	 * mHasPendingRemoteControlRequest when the dialog is shown and cleared by either button.
	 */
	protected static boolean mIsShowRemoteControlPermissionDialog = false;

	/**
	 * Set when the service asks for remote control and cleared when the service reports the
	 * outcome.
	 */
	protected static boolean mHasPendingRemoteControlRequest = false;

	private final String TAG = RemoteSupportControlActivity.class.getSimpleName();

	/**
	 * Comes from the start intent; it is passed to the floating window once connected and to the
	 * information screen.
	 */
	protected boolean mInterrupt = false;

	/**
	 * Holds the wanted floating-window state even while mInterruptService is null, so the
	 * connection callback can apply it later.
	 */
	private boolean mIsStarting = false;

	/**
	 * Points at the box inside the remote-control dialog's layout; it is assigned when that dialog
	 * is built in onCreate.
	 */
	protected CheckBox mConfirmNextTimeCheckBox = null;

	protected SuspendableDialog mRemoteControlPermissionDialog = null;

	protected SuspendableDialog mRebootPermissionDialog = null;

	protected ProgressDialog mStopProgressDialog = null;

	protected ProgressDialog mInterruptProgressDialog = null;

	/**
	 * Starts true. This class only reads it, under mPausedLock, to pass to SuspendableDialog.show;
	 * the EULA subclass flips it in onPause and onResume.
	 */
	protected boolean mPaused = true;

	protected final Object mPausedLock = new Object();

	/**
	 * Set by the onStopped callback; onDestroy reads it to decide whether to send the stop and
	 * clear intents itself.
	 */
	protected boolean mOnStoppedCalled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!CheckTargetDevice.isTargetDevice()) {
			finish();
		}
		// All four dialogs are built once here and reused; onDestroy dismisses each.
		mStopProgressDialog = createStopProgressDialog();
		mInterruptProgressDialog = createInterruptProgressDialog();
		mRemoteControlPermissionDialog = new SuspendableDialog(createRemoteControlPermissionDialog(false));
		mRebootPermissionDialog = new SuspendableDialog(createRebootPermissionDialog());
		// mInterrupt is set before binding, so onServiceConnected, which runs later, passes the
		// right value to interruptWaitView.
		if (IntentFactory.isRemoteControlInterruptedWait(getIntent())) {
			mInterrupt = true;
		}
		bindInterruptService();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (!CheckTargetDevice.isTargetDevice()) {
			finish();
		}
		// Re-reads the start intent for configuration changes this activity handles itself, since
		// onCreate does not run again for those.
		if (IntentFactory.isRemoteControlInterruptedWait(getIntent())) {
			mInterrupt = true;
		}
	}

	@Override
	protected void setResumeButton() {
		// オーバーライド
		View v = findViewById(R.id.bt_resume);
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mRemoteControlPermissionDialog.pause();
		mRebootPermissionDialog.pause();
		// The dialogs are paused on every pause, but the floating window is shown only when the
		// activity leaves the front without finishing and none of the information, license or EULA
		// flags is set.
		if (!mIsShowInformation && !mIsShowLicense && !mIsShowEula && !isFinishing()) {
			startInterruptService();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, String.format("mIsShowRemoteControlPermissionDialog is %s", String.valueOf(mIsShowRemoteControlPermissionDialog)));
		// The remote-control dialog comes back only while a request is still unanswered; the
		// reboot dialog is resumed every time.
		if (mIsShowRemoteControlPermissionDialog) {
			mRemoteControlPermissionDialog.resume();
		}
		mRebootPermissionDialog.resume();
		// The activity is back in front, so the floating window is hidden.
		stopInterruptService();
	}

	@Override
	public void onDestroy() {
		// Unregisters under the same lock that onServiceConnected holds while registering; a
		// RemoteException is only logged, so the rest of the teardown still runs.
		synchronized (mServiceLock) {
			try {
				if (mService != null) {
					mService.unregisterCallback(mCallback);
				}
			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
			}
		}
		mStopProgressDialog.dismiss();
		mInterruptProgressDialog.dismiss();
		mRemoteControlPermissionDialog.dismiss();
		mRebootPermissionDialog.dismiss();
		// When the activity was not started in interrupted-wait mode, the stop and clear intents
		// go out only if onStopped never arrived; in interrupted-wait mode only the interrupted
		// view is stopped.
		if (!IntentFactory.isRemoteControlInterruptedWait(getIntent())) {
			// OruServiceからstop通知を受けていない
			// （OruServiceにエラーがある or OruServiceによるinterruptedViewのstartに失敗した）
			// →OruServiceのinterruptedViewを停止させる
			if (!mOnStoppedCalled) {
				Log.d(TAG, "onDestroy() called, but the service is not stopped. stop services.");
				startService(IntentFactory.createStopInterruptedViewIntent(this));
				startService(IntentFactory.createClearIntent(this));
			}
		} else {
			// updatedタイミングで、感知、RCMFのInterruptedRequestViewは止まるが、
			// OruService側のInterruptedViewを止める
			startService(IntentFactory.createStopInterruptedViewIntent(this));
		}
		// Zero means this is a real destroy. A configuration change also hides the window. Either
		// way this instance's binding is released.
		int change = getChangingConfigurations();
		// When the change is non-zero, the floating window is hidden before the binding goes away.
		if (change != 0) {
			stopInterruptService();
		}
		unbindInterruptService();
		Log.e(TAG, "onDestroy()");
		super.onDestroy();
	}

	/**
	 * Registered with the service in onServiceConnected. Its methods may run off the UI thread, so
	 * they only change flags and post work to mHandler.
	 */
	protected final IOruServiceCallback mCallback = new IOruServiceCallback.Stub() {

		@Override
		public void onConnected() throws RemoteException {
			// 本アクティビティではなにもしない
		}

		@Override
		public void onStopped() throws RemoteException {
			mOnStoppedCalled = true;

		}

		@Override
		public void onStopRequested() throws RemoteException {
			// 本アクティビティではなにもしない
		}

		@Override
		public void onRemoteControlRequested(final boolean acceptsPermanently) throws RemoteException {
			Log.d(TAG, "onRemoteControlRequested");
			// Set before the tasks are posted, so the show task copies true into
			// mIsShowRemoteControlPermissionDialog.
			mHasPendingRemoteControlRequest = true;
			Log.d(TAG, String.format("mHasPendingRemoteControlRequest is %s", String.valueOf(mHasPendingRemoteControlRequest)));
			// The box is a view, so it is set on the UI thread. It asks to confirm next time, the
			// inverse of acceptsPermanently.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mConfirmNextTimeCheckBox.setChecked(!acceptsPermanently);
				}
			});
			// Posted after the checkbox task on the same handler, so the box is set before the
			// dialog appears. Example: when acceptsPermanently is true the box is unchecked, and
			// pressing yes then sends (true, true).
			mHandler.post(mShowRemoteControlPermissionDialogTask);
		}

		@Override
		public void onRemoteControlPermitted(int how) throws RemoteException {
			Log.d(TAG, String.format("onRemoteControlPermitted(%d)", how));
			mHasPendingRemoteControlRequest = false;
			Log.d(TAG, String.format("mHasPendingRemoteControlRequest is %s", String.valueOf(mHasPendingRemoteControlRequest)));
			// Only REMOTE_CONTROL_CANCELED dismisses the dialog from here. Other values leave it
			// to the dialog buttons.
			if (how == OruService.REMOTE_CONTROL_CANCELED) {
				mHandler.post(mDismissRemoteControlPermissionDialogTask);
			}
		}

		@Override
		public void onRebootRequested() throws RemoteException {
			Log.d(TAG, "onRebootRequested");
			mHandler.post(mShowRebootPermissionDialogTask);
		}

		@Override
		public void onRebootPermitted(boolean accepts) throws RemoteException {
			Log.d(TAG, String.format("onRebootPermitted(%s)", String.valueOf(accepts)));
			// Every reboot answer, accepted or not, hides the dialog, and the task then goes to
			// the back.
			mHandler.post(mDismissRebootPermissionDialogTask);
		}

		@Override
		public void onInterruptRequested() throws RemoteException {
			Log.d(TAG, "onInterruptRequested");
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Log.d(TAG, "show interrupt progress...");
					// show() throws BadTokenException when the activity's window token is no
					// longer valid; that case is only logged.
					try {
						mInterruptProgressDialog.show();
						Log.d(TAG, "show interrupt progress done.");
					} catch (WindowManager.BadTokenException e) {
						Log.d(TAG, "show interrupt progress failed.");
						//何もしない
					}
				}
			});
		}

	};

	protected final Runnable mShowRemoteControlPermissionDialogTask = new Runnable() {

		@Override
		public void run() {
			if (!isFinishing()) {
				// このアクティビティの表示可≠ダイアログの表示可能
				synchronized (mPausedLock) {
					// Copies the pending state, so a request canceled before this task runs leaves
					// the resume flag false.
					mIsShowRemoteControlPermissionDialog = mHasPendingRemoteControlRequest;
					Log.d(TAG, String.format("mIsShowRemoteControlPermissionDialog is %s", String.valueOf(mIsShowRemoteControlPermissionDialog)));
					mRemoteControlPermissionDialog.show(mPaused);
				}
			}
		}
	};

	protected final Runnable mDismissRemoteControlPermissionDialogTask = new Runnable() {

		@Override
		public void run() {
			// Dismissing the dialog also sends the whole task to the back through hide().
			hideDialogAndActivity(mRemoteControlPermissionDialog);
		}
	};

	protected final Runnable mShowRebootPermissionDialogTask = new Runnable() {

		@Override
		public void run() {
			synchronized (mPausedLock) {
				// Unlike the remote-control task, this one ignores isFinishing and records no
				// flag; onResume resumes this dialog every time.
				mRebootPermissionDialog.show(mPaused);
			}
		}
	};

	protected final Runnable mDismissRebootPermissionDialogTask = new Runnable() {

		@Override
		public void run() {
			hideDialogAndActivity(mRebootPermissionDialog);
		}
	};

	@Override
	protected void onConfirmAbortCompleted(boolean aborted) {
		// Only a completed abort hides the floating window.
		if (aborted) {
			stopInterruptService();
		}
	}

	@Override
	protected void onServiceConnected() {
		synchronized (mServiceLock) {
			try {
				// Registered each time the inherited connection comes up; onDestroy unregisters
				// it.
				mService.registerCallback(mCallback);
			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	@Override
	protected void onSetupServiceIntent(Intent intent) {
		super.onSetupServiceIntent(intent);
		Log.e(TAG, "onSetupServiceIntent()");
	}

	// =================================================================================================
	// 以下をFloatingIconViewServiceと繋ぐ用に再定義
	/**
	 * interruptServiceフィールド
	 */
	private IFloatingIconView mInterruptService = null;

	/**
	 * interruptServiceインテントフィールド
	 */
	private Intent mInterruptServiceIntent = null;

	/**
	 * interruptServiceコネクション
	 */
	private final ServiceConnection mInterruptServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Once connected, the mInterrupt state is sent at once and any start requested earlier
			// is replayed. Example: if the activity paused before the bind finished, mIsStarting
			// is true and start() runs here.
			mInterruptService = IFloatingIconView.Stub.asInterface(service);
			interruptWaitView(mInterrupt);
			if (mIsStarting) {
				startInterruptService();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing the intent lets bindInterruptService run again without throwing; start,
			// stop and interrupt do nothing until a new connection arrives.
			mInterruptServiceIntent = null;
			mInterruptService = null;
		}

	};

	/**
	 * 割り込み通知機能を起動する.
	 * 
	 * @throws InternalError 起動に失敗した場合
	 */
	public void bindInterruptService() throws InternalError {
		// Only one binding is allowed per instance; onCreate makes the single call.
		if (mInterruptServiceIntent != null) {
			throw new InternalError("mInterruptServiceIntent != null");
		}

		mInterruptServiceIntent = new Intent(this, FloatingIconViewService.class);
		if (!bindService(mInterruptServiceIntent, mInterruptServiceConnection, BIND_AUTO_CREATE)) {
			// Reset on failure so that a later retry is not rejected as already bound.
			mInterruptServiceIntent = null;
			throw new InternalError("bindService(InterruptRequestViewService) failed.");
		}
		// The service is also started, so under Android rules it keeps running after unbinding
		// until it is stopped.
		startService(mInterruptServiceIntent);
	}

	/**
	 * 割り込み通知機能をunbindする.
	 */
	public void unbindInterruptService() {
		// Unbinds only when a bind succeeded and no disconnect has cleared the intent.
		if (mInterruptServiceIntent != null) {
			unbindService(mInterruptServiceConnection);
		}
	}

	/**
	 * 画面上の通知ウィンドウを表示する.
	 */
	public void startInterruptService() {

		// The flag is set first, so a service that is not yet connected is still started when it
		// connects.
		mIsStarting = true;
		if (mInterruptService != null) {
			try {
				mInterruptService.start();

			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * 画面上の通知ウィンドウを非表示にする.
	 */
	public void stopInterruptService() {
		// The flag is cleared first, so a connection that is still pending will not start the
		// window.
		mIsStarting = false;

		if (mInterruptService != null) {
			try {
				mInterruptService.stop();
			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * 通知処理を行う
	 * @param interrupted 通知の有無
	 */
	public void interruptWaitView(boolean interrupted) {
		// Does nothing until the service is connected; onServiceConnected calls it with
		// mInterrupt.
		if (mInterruptService != null) {
			try {
				mInterruptService.interrupt(interrupted);
			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The flag is set before startActivity, so this activity's onPause, which follows, leaves
		// the floating window hidden.
		mIsShowInformation = true;
		startActivity(IntentFactory.createRemoteSupportInformationIntent(getApplicationContext(), mInterrupt));
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onConfirmAbortAccepted() {
		// このページが終了待機状態にあることを表示する
		mStopProgressDialog.show();
		synchronized (mServiceLock) {
			// 終了処理要求
			try {
				// If the service later calls onStopped, that sets mOnStoppedCalled, which
				// onDestroy checks.
				mService.stop();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	protected void setRemoteControlPermission(boolean accepted, boolean acceptsPermanently) {
		try {
			// Folds both answers into one int flag for the service. Example: yes with the box
			// unchecked gives (true, true); no always gives (false, false), whatever the box says.
			int how = OruService.getRemoteControlPermissionFlag(accepted, acceptsPermanently);
			mService.permitRemoteControl(how);
		} catch (RemoteException e) {
			Log.e(TAG, e.toString());
		}
	}

	protected void setRebootPermission(boolean accept) {
		try {
			mService.permitReboot(accept);
		} catch (RemoteException e) {
			Log.e(TAG, e.toString());
		}
	}

	private AlertDialog createRemoteControlPermissionDialog(boolean acceptsPermanently) {
		DialogInterface.OnClickListener yesHandler = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The box asks to confirm next time, so its negation is acceptsPermanently.
				setRemoteControlPermission(true, !mConfirmNextTimeCheckBox.isChecked());
				mIsShowRemoteControlPermissionDialog = false;
				hideDialogAndActivity(mRemoteControlPermissionDialog);
			}
		};
		DialogInterface.OnClickListener noHandler = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				setRemoteControlPermission(false, false);
				mIsShowRemoteControlPermissionDialog = false;
				hideDialogAndActivity(mRemoteControlPermissionDialog);
			}
		};

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.remote_control_permission_dialog, (ViewGroup) findViewById(R.id.layout_root));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(R.string.remote_control_permission_dialog_title);
		builder.setMessage(R.string.remote_control_permission_dialog_desc);
		// Not cancelable, so only the buttons or the inherited key listener close it.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.yes, yesHandler);
		builder.setNegativeButton(R.string.no, noHandler);
		builder.setOnKeyListener(getDialogOnKeyListener());
		mConfirmNextTimeCheckBox = (CheckBox) layout.findViewById(R.id.confirmNextTimeCheckBox);
		// onCreate builds the dialog with false, so the box starts checked.
		mConfirmNextTimeCheckBox.setChecked(!acceptsPermanently);
		return builder.create();
	}

	private AlertDialog createRebootPermissionDialog() {
		DialogInterface.OnClickListener yesHandler = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				setRebootPermission(true);
				// Either answer hides the dialog and sends the task to the back.
				hideDialogAndActivity(mRebootPermissionDialog);
			}
		};
		DialogInterface.OnClickListener noHandler = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				setRebootPermission(false);
				hideDialogAndActivity(mRebootPermissionDialog);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.reboot_permission_dialog_title);
		builder.setMessage(R.string.reboot_permission_dialog_desc);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.yes, yesHandler);
		builder.setNegativeButton(R.string.no, noHandler);
		builder.setOnKeyListener(getDialogOnKeyListener());
		return builder.create();
	}

	protected void hideDialogAndActivity(SuspendableDialog dialog) {
		// Accepts null, in which case only the task is moved back.
		if (dialog != null) {
			dialog.hide();
		}
		hide();
	}

	protected ProgressDialog createStopProgressDialog() {
		return createProgressDialog(R.string.exiting);
	}

	protected ProgressDialog createInterruptProgressDialog() {
		return createProgressDialog(R.string.interrupting);
	}

	/**
	 * Shared builder for both progress dialogs: a spinner that the user cannot cancel, with key
	 * handling from getDialogOnKeyListener.
	 */
	protected ProgressDialog createProgressDialog(int messageResId) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(getString(messageResId));
		dialog.setCancelable(false);
		dialog.setOnKeyListener(getDialogOnKeyListener());
		return dialog;
	}

	protected void hide() {
		// Moves the whole task to the back whether or not this activity is the root; the activity
		// is not finished.
		moveTaskToBack(true);
	}
}
