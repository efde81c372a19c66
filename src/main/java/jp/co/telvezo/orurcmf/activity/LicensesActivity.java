/*
 * Shows the bundled license.html asset in a WebView, with the action bar hidden and the back key
 * not treated as an abort. While the screen is visible it stays bound to the remote support
 * service. onResume binds, or re-registers the availability callback; onPause removes that
 * callback; onDestroy unbinds. mServiceLock guards the bound and registered flags, which the
 * lifecycle methods share with the connection callbacks. The screen finishes if the service is not
 * installed, if it reports itself unavailable, or when a local "menu.CLOSE" broadcast arrives.
 */
package jp.co.telvezo.orurcmf.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import jp.co.telvezo.orurcmf.R;
import jp.co.velralio.advop.remotesupport.IRemoteSupportService;
import jp.co.velralio.advop.remotesupport.IRemoteSupportServiceCallback;

public class LicensesActivity extends ResolveBaseActivity {
	private static final String TAG = "LicensesActivity";

	/**
	 * Kept as a field so that both its own onReceive and onDestroy unregister the same instance
	 * from LocalBroadcastManager.
	 */
	BroadcastReceiver mReceiver;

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


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.licenses);
		
		// アクションバーを非表示にする
		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();
		
		// Disables BackKey.
		setBackKeyAsAbort(false);

		// The screen id is filled in only when the layout has that view and it is a TextView;
		// otherwise this step is skipped.
		View view = this.findViewById(R.id.screenIdTextView);
		if (view != null && view instanceof TextView) {
			TextView textView = (TextView)view;
			textView.setText(this.getString(R.string.screen_id_licenses));
		}

		// メニュー終了通知を受けたら画面を閉じる
		IntentFilter mFilter;
		mFilter = new IntentFilter();
		mFilter.addAction("menu.CLOSE");
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Unregisters itself on first delivery, so later "menu.CLOSE" broadcasts no longer
				// reach this screen while it finishes.
				LocalBroadcastManager.getInstance(getApplicationContext())
						.unregisterReceiver(mReceiver);
				finish();
			}
		};
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
				mReceiver, mFilter);
		
		setWebView();
	}

	private void setWebView() {
		
		WebView webView = (WebView) findViewById(R.id.licenses_web);
		
        // Overview mode together with a wide viewport scales the page down to fit the screen width
        // when it first loads.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollbarOverlay(true);
        
		webView.setWebViewClient(new WebViewClient() {
			/**
			 * 描画中のエラーを検知する.
			 * エラー画面は表示せず、空のページを表示する
			 */
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				final String error = "";
				// Loading replacement data over the failed page keeps the WebView's built-in error
				// page from showing.
				view.loadDataWithBaseURL(null, error, "text/html", "UTF-8", null);
			}
			/**
			 * リンク遷移時の処理
			 * WebView内では遷移せず、URLを外部のアプリで開く
			 * @param view   表示中のビューオブジェクト
			 * @param url   遷移先のURL
			 * @return  常に true
			 */
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Every tapped link is handed to whichever app handles ACTION_VIEW for that URI,
				// kept out of recents. Returning true stops the WebView from loading the link
				// itself.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);
				return true;
			}
		});
		final String SchemePath   = "android_asset";
		final String ResourceFile = "license.html";
		final String AuthorblityURL   = "file:///"+SchemePath+"/"+ResourceFile;	// URLスキームを含む
		
		Log.i(TAG, "access url:"+AuthorblityURL);		
		
		webView.loadUrl(AuthorblityURL);
	}

	/**
	 * キャンセルボタンを設定します。
	 * 本画面には表示しません
	 */
	protected void setAbortButton() {
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.v(TAG, getLocalClassName() + ".onResume");

		// Not bound, either on the first resume or after the service process was lost: bind
		// afresh. If still bound from an earlier resume, only the callback that onPause removed
		// needs registering again.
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
			// Binding completes asynchronously. Callback registration and the availability query
			// then happen in mServiceConnection.onServiceConnected, not here.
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
				// Availability is acted on only in notifyRemoteServiceAvailability below; nothing
				// is taken from this call itself.
				mRemoteSupportService.getRemoteServiceAvailability();
			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
			}
		}
		// ライセンス画面表示中
		mIsShowLicense = true;
	}

	/**
	 * 画面がポーズ状態になった際の呼出し.
	 */
	public void onPause() {
		super.onPause();

		Log.v(TAG, getLocalClassName() + ".onPause");
        
		// Only the callback is dropped on pause. The binding is kept, so the next onResume
		// re-registers without binding again.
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
		// ライセンス画面非表示
		mIsShowLicense = false;
	}

	/**
	 * 画面が終了状態になった際の呼出し.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG, getLocalClassName() + ".onDestroy");
		// Closed without the broadcast, the receiver is still registered.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
		// Removes the callback and the binding together; does nothing if the service never
		// connected or is already marked unbound.
		unbindService(false);
	}

	/**
	 * サービスアンバイド処理
	 *
	 * @param stopsService サービス停止フラグ
	 */
	protected void unbindService(boolean stopsService) {

		// The callback is unregistered first, while mRemoteSupportService is still bound.
		// mServiceBound is cleared before unbinding, and Android does not call
		// onServiceDisconnected for a deliberate unbind, so the flag is reset here. The guard
		// makes a second call do nothing instead of unbinding the same connection twice.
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

		// Runs on the main thread once the bind from onResume completes. mServiceBound is set
		// before registerCallback, so a RemoteException still leaves the screen marked bound and
		// unbound later in onDestroy. The registered flag then stays false, and the next onResume
		// retries the registration.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// サービスロック
			synchronized (mServiceLock) {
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

		// Called when the service process goes away. With mServiceBound false, the next onResume
		// binds again, and onServiceConnected sets the registered flag anew.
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
			// Called through the binder when the service reports its state. If it is unavailable,
			// the callback is dropped and the screen closes with RESULT_CANCELED. If it is
			// available, setSupportState(0) is sent back to the service.
			Log.d(TAG, "notifyRemoteServiceAvailability available:" + available + " reason:" + reason);
			if(!available){
				Log.d(TAG, "RemoteSupportService unavailabled! finish.");
				try {
					// 停止の場合は、そのまま終了する
					if (mServiceCallbackRegisted) {
						Log.d(TAG, "call unregisterCallback()");
						mRemoteSupportService.unregisterCallback(mRemoteSupportServiceCallback);
						mServiceCallbackRegisted = false;
					}
				} catch (RemoteException e1) {
					Log.e(TAG, e1.toString());
				}
				setResult(RESULT_CANCELED);
				finish();
			} else {
				// サービスにサポート状態を通知します。
				Log.d(TAG, "RemoteSupportService setSupportState(0)");
				mRemoteSupportService.setSupportState(0);
			}
		}
	};
}
