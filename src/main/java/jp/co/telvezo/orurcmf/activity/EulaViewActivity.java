/*
 * Shows the end-user agreement in a WebView and keeps the screen open only while a remote support
 * service reports that it is available. onCreate builds the screen, registers a local receiver
 * that closes it on a "menu.CLOSE" broadcast, and loads the page from a configured URL or from a
 * locale-specific asset file. onResume binds to the service, or re-registers the callback if it is
 * already bound. Once connected, the activity registers its callback and asks for the availability
 * state; an unavailable report cancels and finishes the activity. onPause drops the callback but
 * keeps the binding, and onDestroy removes the receiver and unbinds.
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import jp.co.telvezo.orurcmf.R;
import jp.co.velralio.advop.remotesupport.IRemoteSupportService;
import jp.co.velralio.advop.remotesupport.IRemoteSupportServiceCallback;

/**
 * EULA表示Activity
 */
public class EulaViewActivity extends ResolveBaseActivity {
    private static final String TAG = "EulaViewActivity";

    /**
     * Kept as a field so that its own onReceive and onDestroy can both unregister the same
     * instance.
     */
    BroadcastReceiver mReceiver;

    // RemoteSupportServiceの提供を受ける
    protected final Object mServiceLock = new Object();
    /**
     * Binding and callback registration are tracked separately because onPause removes the
     * callback while the binding stays. The later methods check each flag before calling the
     * service.
     */
    protected boolean mServiceBound = false;
    protected boolean mServiceCallbackRegisted = false;
    private IRemoteSupportService mRemoteSupportService = null;
    protected Intent mServiceIntent = null;

    /**
     * Receives the binder from the bindService call in onResume. Connection handling runs under
     * mServiceLock, so it does not interleave with onPause or unbindService, which take the same
     * lock.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            synchronized( mServiceLock ) {
                try {
                    mRemoteSupportService = IRemoteSupportService.Stub.asInterface(service);
                    mServiceBound = true;

                    // 通知を受け取るサービスの登録を行う
                    Log.d(TAG, "call registerCallback()");
                    mRemoteSupportService.registerCallback(mRemoteSupportServiceCallback);
                    // Set only after registerCallback returns. If registerCallback throws,
                    // mServiceBound is already true and this flag stays false, so the next
                    // onResume takes its else branch and registers again.
                    mServiceCallbackRegisted = true;

                    // Activity表示前に呼び出す。有効状態が変化した場合、通知を受ける
                    Log.d(TAG, "call getRemoteServiceAvailability()");
                    // The return value is discarded; the activity acts only on what arrives
                    // through notifyRemoteServiceAvailability.
                    mRemoteSupportService.getRemoteServiceAvailability();
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        // Clearing mServiceBound makes the next onResume resolve and bind again instead of using
        // the lost reference.
        public void onServiceDisconnected(ComponentName className) {
            mRemoteSupportService = null;
            mServiceBound = false;
        }
    };

    /**
     * The same instance is passed to both registerCallback and unregisterCallback, in every place
     * this activity registers or removes it.
     */
    private IRemoteSupportServiceCallback mRemoteSupportServiceCallback
            = new IRemoteSupportServiceCallback.Stub() {
        /**
         * 有効状態が変化した場合コールされる
         */
        @Override
        public void notifyRemoteServiceAvailability(boolean available, String reason)
                throws RemoteException {
            Log.d(TAG, "notifyRemoteServiceAvailability available:" + available +
                    " reason:" + reason);

            // Activity表示中に有効状態がfalseに切り替わった場合、すぐにfinishする
            if (available == false) {
                Log.d(TAG, "RemoteSupportService unavailabled! finish.");
                // 通知を受け取るサービスの解除を行う
                try {
                    // The flag check keeps this from unregistering a second time when onPause or
                    // unbindService has already removed the callback.
                    if (mServiceCallbackRegisted) {
                        Log.d(TAG, "call unregisterCallback()");
                        mRemoteSupportService.unregisterCallback(mRemoteSupportServiceCallback);
                        mServiceCallbackRegisted = false;
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }
                // A caller waiting on this screen's result receives RESULT_CANCELED when the
                // service turns unavailable.
                setResult(RESULT_CANCELED);
                finish();
            } else {
                // サポート状態を0に設定する
                Log.d(TAG, "RemoteSupportService setSupportState(0)");
                // Only an available report reaches this branch, and each one sends setSupportState
                // with 0.
                mRemoteSupportService.setSupportState(0);
            }
        }
    };

    /**
     * 初期表示処理
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.eulaview);

        // アクションバー非表示
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        // バックキーを押された場合は戻る処理にする
        setBackKeyAsAbort(false);

        // 画面IDを表示
        View v = findViewById(R.id.screenIdTextView);
        // findViewById returns null when the layout has no such id, so the text is set only when a
        // TextView is actually found.
        if (v != null && v instanceof TextView) {
            TextView screenIdTextView = (TextView)v;
            screenIdTextView.setText(getString(R.string.screen_id_eulaview));
        }

        // ブロードキャストレシーバーを生成
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("menu.CLOSE");
        // LocalBroadcastManager delivers only within this app's process, so only code in the app
        // can close this screen by sending "menu.CLOSE".
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver unregisters itself before finishing. onDestroy unregisters it
                // again, which LocalBroadcastManager ignores for a receiver it no longer holds.
                LocalBroadcastManager.getInstance(EulaViewActivity.this.getApplicationContext())
                                     .unregisterReceiver(EulaViewActivity.this.mReceiver);
                EulaViewActivity.this.finish();
            }
        };
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, intentFilter);

        // WEBビューを設定
        setWebView();
    }

    /**
     * EULAを表示するWebViewを設定する
     */
    private void setWebView() {
        WebView webView = (WebView)findViewById(R.id.eulaview_web);
        WebSettings webSettings = webView.getSettings();

        // 自動的に画像の拡大・縮小を行う
        webSettings.setLoadWithOverviewMode(true);
        // A wide viewport with overview mode lays the page out at its declared viewport width and
        // zooms out so the whole width is visible at first.
        webSettings.setUseWideViewPort(true);

        // スクロールバーの設定
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollbarOverlay(true);

        // WebAPI設定値からアクセスするURLを取得
        String webapiEulaUrl = getString(R.string.webapi_eula_url);

        // 画面の遷移を生じさせないように別のWebViewClientを設定
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                // エラー発生時、WebViewでエラーを表示させない
                super.onReceivedError(view, errorCode, description, failingUrl);
                // After the default handling runs, the WebView content is replaced with an empty
                // HTML document, so the user sees a blank view instead of the error page.
                view.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
            }

            // Every link the page navigates to is handed to another app through ACTION_VIEW, and
            // true is returned, so the WebView never leaves the agreement page. The loadUrl calls
            // made directly by this class do not pass through here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 外部ブラウザを起動してWebサイトを開く
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);

                // assetsのWebを表示する場合でもtrueを返す
                return true;
            }
        });

        if(webapiEulaUrl.length() == 0) {
            // assetsのWebを表示する
            String localeStr = getString(R.string.webapi_eula_locale);
            String filePath = "file:///android_asset/index.html." + localeStr;
            Log.i(TAG, "access url:" + filePath);

            webView.loadUrl(filePath);
        } else {
            // WebAPI設定値からアクセスするURLを指定する
            webView.loadUrl(webapiEulaUrl);
        }
    }

    /**
     * The body is empty, so calling this on this activity does nothing.
     */
    protected void setAbortButton() {
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.v(TAG, getLocalClassName() + ".onResume");

        // mServiceBound is false on the first resume and after onServiceDisconnected or
        // unbindService, so those cases bind afresh. Otherwise only the callback needs restoring,
        // since onPause removed it.
        if( mServiceBound == false ) {
            // サービスに接続

            mServiceIntent = new Intent(IRemoteSupportService.class.getName());
            // The intent's action is the interface's fully qualified class name. When no installed
            // service answers it, the screen finishes and returns before mIsShowEula is set.
            if( getPackageManager().resolveService(mServiceIntent, 0) == null ) {
                Log.v(TAG, "service RemoteSupportService not found. finish.");
                finish();
                return;
            }

            Log.v(TAG, "rebind");
            // mServiceBound becomes true only later, in onServiceConnected, not when bindService
            // returns.
            bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // 既にサービス接続済みの場合

            // Activity復帰時に呼び出す。有効状態が変化した場合、通知を受ける
            try {
                // 通知を受け取るサービスの登録を行う
                if (!mServiceCallbackRegisted) {
                    Log.d(TAG, "call registerCallback()");
                    mRemoteSupportService.registerCallback(mRemoteSupportServiceCallback);
                    mServiceCallbackRegisted = true;
                }
                // サービスの有効状態を取得する
                Log.d(TAG, "call getRemoteServiceAvailability()");
                mRemoteSupportService.getRemoteServiceAvailability();
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
        // This flag is set on every resume that gets past the service check and is cleared in
        // onPause.
        mIsShowEula = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.v(TAG, getLocalClassName() + ".onPause");

        synchronized( mServiceLock ) {
            // Only the callback is removed here. The binding stays, so onResume can re-register
            // without binding again.
            if( mServiceBound == true ) {
                // 通知を受け取るサービスの登録を解除する
                try {
                    // 既に reigsterCallback 済のものは解除する
                    if (mServiceCallbackRegisted) {
                        Log.d(TAG, "call unregisterCallback()");
                        mRemoteSupportService.unregisterCallback(mRemoteSupportServiceCallback);
                        mServiceCallbackRegisted = false;
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
        mIsShowEula = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.v(TAG, getLocalClassName() + ".onDestroy");

        // Closed without the broadcast, the receiver is still registered.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        unbindService( false );
    }

    /**
     * Under mServiceLock, this removes the callback if it is registered, then unbinds. The
     * mServiceBound check means Context.unbindService is called only for a connection marked as
     * bound; the platform throws IllegalArgumentException for a connection that is not registered.
     */
    protected void unbindService( boolean stopsService ) {
        synchronized( mServiceLock ) {
            if( mServiceBound == true ) {
                // 通知を受け取るサービスの解除を行う
                try {
                    if (mServiceCallbackRegisted) {
                        Log.d(TAG, "call unregisterCallback()");
                        mRemoteSupportService.unregisterCallback(mRemoteSupportServiceCallback);
                        mServiceCallbackRegisted = false;
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }

                // 以降、サービスへのアクセスはしないので、フラグを更新する
                mServiceBound = false;

                // This is the Context overload taking a ServiceConnection, not a recursive call to
                // the boolean version above.
                unbindService(mServiceConnection);
            }
        }
    }
}
