/*
 * Shows either the interrupted-wait layout with a resume button or the remote support layout,
 * depending on a flag in the launching intent. Back moves the task instead of aborting. onPause
 * and onResume set mPaused under mPausedLock before calling the base class, and each resume also
 * sends the menu-close message.
 */
package jp.co.telvezo.orurcmf.activity;

import android.os.Bundle;

import jp.co.telvezo.orurcmf.CheckTargetDevice;
import jp.co.telvezo.orurcmf.IntentFactory;
import jp.co.telvezo.orurcmf.R;

public class RemoteSupportActivity extends RemoteSupportControlActivity {

	private static final String TAG = "RemoteSupportActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!CheckTargetDevice.isTargetDevice())
			finish();
		
		if (IntentFactory.isRemoteControlInterruptedWait(getIntent())) {
			setContentView(R.layout.interrupt, R.string.screen_id_interrupt);
			//  ResumeButtonを表示する
			setResumeButton();	
		}
		else {
			setContentView(R.layout.remote_support, R.string.screen_id_remote_support);
		}
		setBackKeyAsAbort(false);
		setBackKeyAsTaskMove(true);
		setAbortButton();
		
		// hide() runs only on a fresh start, not when the activity is recreated from saved state.
		if (savedInstanceState == null) {
			hide();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * 画面がポーズ状態になった際の呼出し.
	 */
	@Override
	public void onPause() {
		// The flag is set before super.onPause and cleared before super.onResume, so base-class
		// code running inside those calls already sees the new state.
		synchronized (mPausedLock) {
			mPaused = true;
		}
		super.onPause();
	}

	/**
	 * 画面が開始状態になった際の呼出し.
	 */
	@Override
	public void onResume() {
		synchronized (mPausedLock) {
			mPaused = false;
		}
		super.onResume();
		// Sent after the base resume, on every resume.
		sendMenuCloseMessage();
	}	
	
}
