/*
 * Common base for the app's screens. onCreate fixes the orientation from an integer resource and
 * installs a custom action bar view, and the lifecycle callbacks only log. dispatchKeyEvent turns
 * a Back press into either an abort-confirmation dialog or moving the task to the background,
 * chosen by two flags that subclasses set. The dialog's visibility is held in a field guarded by
 * its own lock: it is set after show() and cleared by the dismiss listener with notifyAll, so
 * waitForDialogClosed can block on it. Helpers build the server configuration, derive a user ID,
 * bind optional buttons and post a local broadcast.
 */
package jp.co.telvezo.orurcmf.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.telvezo.oru.webapi.ServerConfig;
import jp.co.telvezo.orurcmf.R;

public class BaseActivity extends ActionBarActivity {
	private static final String TAG = "BaseActivity";
	
	/**
	 * RESULT_FIRST_USER is 1, so these codes are 2, 3 and 4, clear of RESULT_OK (-1) and
	 * RESULT_CANCELED (0).
	 */
	public static final int RESULT_UNEXPECTED_ERROR = Activity.RESULT_FIRST_USER + 1;
	public static final int RESULT_OUT_OF_MEMORY_ERROR = Activity.RESULT_FIRST_USER + 2;
	public static final int RESULT_RESOURCE_ERROR = Activity.RESULT_FIRST_USER + 3;
	
	/**
	 * The label lookup runs after setContentView so the inflated layout is searched; a layout
	 * without screenIdTextView, or where that ID is not a TextView, is left as is.
	 */
	public void setContentView(int layoutResId, int screenIdResId) {
		setContentView(layoutResId);
		
		// 画面ID表示をセット
		View v = findViewById(R.id.screenIdTextView);
		if(v != null && v instanceof TextView) {
			TextView screenIdText = (TextView)v;
			
			screenIdText.setText(getString(screenIdResId));
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, getLocalClassName() + ".onCreate");
		
		// 画面の回転を設定
		int orientation = getResources().getInteger(R.integer.orientation);
		setRequestedOrientation(orientation);
		
		// アクションモードをコンテンツに重ねて表示させる。
		requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
		
		
        /* ActionBar */
        ActionBar mBar = getSupportActionBar();
        // mBar is used directly, so the theme must provide an action bar; every built-in title and
        // home part is switched off and replaced by the actionbar_top view below.
        mBar.setDisplayHomeAsUpEnabled(false);
        mBar.setDisplayShowTitleEnabled(false);
		mBar.setDisplayShowHomeEnabled(false);
		mBar.setHomeButtonEnabled(false);
		
		/* Custom Actionbar 上部テキスト */
		LayoutInflater inflator = LayoutInflater.from(this);
		// Inflated with a null parent, so the layout params of actionbar_top's root are not
		// applied; setDisplayShowCustomEnabled(true) is what makes the view show.
		View v = inflator.inflate(R.layout.actionbar_top, null);
		mBar.setCustomView(v);
		mBar.setDisplayShowCustomEnabled(true);

        /* Actionbar 隠す*/
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Below Android 4.0 the bar is hidden right after setup, so those devices show no
            // action bar.
            mBar.hide();
        }
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		Log.v(TAG, getLocalClassName() + ".onStart");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.v(TAG, getLocalClassName() + ".onRestart");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, getLocalClassName() + ".onResume");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, getLocalClassName() + ".onPause");
	}
	@Override
	protected void onStop() {
		super.onStop();
		Log.v(TAG, getLocalClassName() + ".onStop");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG, getLocalClassName() + ".onDestroy");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_list, menu);
		return true;
	}

	
	@SuppressLint("NewApi")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Only layouts with processImageView animate, and its background must be an
		// AnimationDrawable or the cast throws; the animation runs while the window has focus.
		ImageView progress= (ImageView)findViewById(R.id.processImageView);
		if( progress != null ) {
			AnimationDrawable anim = (AnimationDrawable)progress.getBackground();
			if( anim != null ) {
				if( hasFocus ) {
					anim.start();
				} else {
					anim.stop();
				}
			}
		}
	}
	
	@SuppressLint({ "NewApi", "ShowToast" })
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.v(TAG, getLocalClassName() + ".onConfigurationChanged");
	}

	/**
	 * Back-key modes for dispatchKeyEvent: abort is on by default and wins when both are true;
	 * task-move applies only while abort is off.
	 */
	private boolean mIsSetBackKeyAsAbort = true;
	private boolean mIsSetBackKeyAsTaskMove = false;
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		
		// Only ACTION_DOWN of Back is consumed; the matching ACTION_UP, all other keys, and every
		// key when both flags are false go to super.dispatchKeyEvent.
		if( mIsSetBackKeyAsAbort ) {
			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					showConfirmAbortDialog();
					return ret;
				}
				break;
			}
		} else if( mIsSetBackKeyAsTaskMove ) {
			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					// Sends the whole task to the background without finishing this activity,
					// whether or not it is the task root.
					moveTaskToBack(true);
					return ret;
				}
				break;
			}
		}
		ret = super.dispatchKeyEvent(event);
		
		return ret;
	}
	
	/**
	 * Called from the dialog buttons, with true from Yes before onConfirmAbortAccepted and false
	 * from No; dismissing the dialog without a button calls neither.
	 */
	protected void onConfirmAbortCompleted(boolean aborted) {
		// 中断確認状況を受け取る
		// 派生クラスの場合はこのメソッドをオーバーライドして中断確認が完了したことを捕える。
		// 引数は中断を受け入れたらtrue、中断を受け入れない場合はfalse
	}

	// このメソッドをオーバーライドすることで「中断確認」ダイアログ上の「中断」を選んだ場合の処理を独自で変更可能。
	protected void onConfirmAbortAccepted() {
		// Uses RESULT_CANCELED, the same code the resume button returns, so a caller cannot tell
		// the two apart by result code alone.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Call after setContentView; if the layout has no bt_suspend, nothing is bound.
	 */
	protected void setAbortButton() {
		//「中断」ボタンが来る場合
		View v = findViewById(R.id.bt_suspend);
		if( v != null ) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showConfirmAbortDialog();
				}
			});
		}
	}
	
	protected void setResumeButton() {
		//「再開」ボタンが来る場合
		View v = findViewById(R.id.bt_resume);
		if( v != null ) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			});
		}
	}
	
	protected void setBackKeyAsAbort(boolean flg) {
		mIsSetBackKeyAsAbort = flg;
	}

	protected void setBackKeyAsTaskMove(boolean flg) {
		mIsSetBackKeyAsTaskMove = flg;
	}
	

	/**
	 * Each call builds and shows a new dialog.
	 */
	protected void showConfirmAbortDialog() {
		DialogInterface.OnClickListener yesHandler = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onConfirmAbortCompleted(true);
				onConfirmAbortAccepted();
			}
		};
		DialogInterface.OnClickListener noHandler = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onConfirmAbortCompleted(false);
			}
		};
		//インタフェースOnDismissListenerの匿名クラスを作成する
		DialogInterface.OnDismissListener dismissHandler = new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.v(TAG, "Dialog dismissed.");
				//値をDialogの状況変更する際排他制御により安全に変更できるようにする。
				synchronized (mDialogVisibledLock) {
					mDialogVisibled = false;
					//ダイアログが閉じたことを知らせる
					mDialogVisibledLock.notifyAll();
				}
			}
		};
		
			
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setTitle(R.string.confirm);
		dialog.setMessage(R.string.confirm_to_abort);
		// The shared key listener swallows the search key while the dialog is up.
		dialog.setOnKeyListener(getDialogOnKeyListener());
		dialog.setPositiveButton(R.string.yes, yesHandler);
		dialog.setNegativeButton(R.string.no, noHandler);
		AlertDialog alert = dialog.create();
		alert.setOnDismissListener(dismissHandler);
		
		alert.show();
		Log.v(TAG, "Dialog shown.");
		
		//値をDialogの状況変更する際排他制御により安全に変更できるようにする。
		synchronized (mDialogVisibledLock) {
			// Set under the same lock the dismiss listener uses, so isDialogVisibled and
			// waitForDialogClosed on other threads see a consistent value.
			mDialogVisibled = true;
		}
	}

	/**
	 * Returns false at once if no dialog is visible or the wait is interrupted; otherwise it
	 * returns true after waiting, even if the timeout ran out with the dialog still open. A
	 * negative millis waits without limit, and so does 0, since Object.wait(0) has no timeout; 500
	 * waits at most about half a second.
	 */
	protected boolean waitForDialogClosed(long millis) {
		boolean ret = false;
		
		synchronized (mDialogVisibledLock) {
			if( mDialogVisibled ) {
				// ダイアログが表示されている場合は、ダイアログが閉じられるまでwait()（負の値なら無期限）
				try {
					if( millis >= 0 ) {
						mDialogVisibledLock.wait(millis);
					} else {
						mDialogVisibledLock.wait();
					}
				} catch (InterruptedException e) {
					Log.e(TAG, e.toString());
					return ret;
				}
				
				ret = true;
			}
		}
	
		return ret;
	}
	
	private boolean mDialogVisibled = false;
	private final Object mDialogVisibledLock = new Object();

	protected boolean isDialogVisibled() {
		synchronized (mDialogVisibledLock) {
			return mDialogVisibled;
		}
	}
	
	protected DialogInterface.OnKeyListener getDialogOnKeyListener() {
		return mDialogOnKeyListener;
	}

	/**
	 * Consumes only ACTION_DOWN of the search key; returning false for everything else keeps the
	 * dialog's default key handling.
	 */
	private final DialogInterface.OnKeyListener mDialogOnKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean ret = false;
			
			switch (event.getAction()) {
			
			// dialogでの検索キーは消費して無効にする
			case KeyEvent.ACTION_DOWN:
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_SEARCH:
					ret = true;
					break;
				}
				break;
			}
			
			return ret;
		}
	};

	/**
	 * Builds a fresh ServerConfig from three string resources on every call.
	 */
	protected ServerConfig getConfig() {
		return new ServerConfig(
				getString(R.string.webapi_hostname),
				getString(R.string.webapi_service_id),
				getString(R.string.webapi_service_company_code));
	}
	
	protected void finishByResult(int resultCode) {
		setResult(resultCode);
		finish();
	}
	
	protected LayoutInflater getLayoutInflator() {
		return (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Throws instead of returning null; for example, id 16 gives the message
	 * findViewById(16(0x00000010)) not found.
	 */
	public View findViewByIdWithThrow(int id) {
		View view = findViewById(id);
		if( view == null ) {
			throw new Resources.NotFoundException(String.format("findViewById(%d(0x%08x)) not found.", id, id));
		}
		return view;
	}
	
	//--- UserId作成
	
	private String getDeviceId_2() {
		// These TelephonyManager calls need the READ_PHONE_STATE permission. The result is device
		// ID, a dot, then subscriber ID, with empty text for whichever is null, and null only when
		// both are; device 123 with no subscriber gives 123. with a trailing dot.
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String s = telephony.getSubscriberId();// 加入者IDを取る
		String d = telephony.getDeviceId();// 機器ID番号を取る
		String number = null;
		
		if( s == null && d == null )
			return null;
		
		if( s == null ) s = "";
		if( d == null ) d = "";
		number = d + "." + s;
		
		return number;
	}
	
	private String getMacAddress() {
		WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		
		// A null MAC becomes empty text, so this method never returns null.
		String macAddress = info.getMacAddress();
		if( macAddress == null )
			macAddress = "";
		
		return macAddress;
	}

	/**
	 * Prefers the telephony ID with prefix 04, else the MAC with prefix 01 and a trailing dot:
	 * device ID 123.456 gives 04:123.456, and a MAC M with no telephony IDs gives 01:M., or 01:.
	 * when the MAC is empty.
	 */
	protected String getUserId_2() {
		String userId = null;
		
		String deviceId = getDeviceId_2();
		if( deviceId != null ) {
			userId = String.format("04:%s", deviceId);
		} else {
			String macAddress = getMacAddress();
			if( macAddress != null ) {
				userId = String.format("01:%s.", macAddress);
			}
		}
		if( userId == null ) {
			userId = "";
		}
		
		return userId;
	}
	
	public void sendMenuCloseMessage() {
		Intent mIntentForBroadcast = new Intent();
		// LocalBroadcastManager delivers only to receivers registered with it in this process that
		// filter on menu.CLOSE.
		mIntentForBroadcast.setAction("menu.CLOSE");
		Log.i(TAG, "send menu.CLOSE .");
		LocalBroadcastManager.getInstance(
				getApplicationContext()).sendBroadcast(mIntentForBroadcast);
	}
}
