/*
 * Shows the end-user licence agreement and reports RESULT_OK or RESULT_CANCELED to the caller,
 * depending on whether the user accepts or declines. Creation runs a chain of checks: signature
 * permissions, call state, target device, active network and an HTTP HEAD probe of the EULA URL.
 * The agreement is loaded into a WebView only after all of them pass, and each failure leads to a
 * dialog that retries, edits proxy settings or exits. While the screen is resumed it also binds to
 * the remote support service and keeps a liveness callback registered. If the service reports
 * itself unavailable, the screen closes as cancelled. The binding state, the registration flag and
 * the proxy settings held by the application are shared by these paths.
 */
package jp.co.telvezo.orurcmf.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.Locale;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.oda.OdaContextWrappter;
import jp.co.telvezo.oda.rcs.OdaContextRcs;
import jp.co.telvezo.oda.system.OdaContextSystem;
import jp.co.telvezo.orurcmf.AppPreferences;
import jp.co.telvezo.orurcmf.CheckTargetDevice;
import jp.co.telvezo.orurcmf.OruApplication;
import jp.co.telvezo.orurcmf.ProxyServer;
import jp.co.telvezo.orurcmf.R;
import jp.co.telvezo.orurcmf.dialog.PreferencesDialog;
import jp.co.telvezo.orurcmf.dialog.ProxyServerAccountDialog;
import jp.co.velralio.advop.remotesupport.IRemoteSupportService;
import jp.co.velralio.advop.remotesupport.IRemoteSupportServiceCallback;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * エンドユーザライセンス契約画面
 */
public class EulaActivity extends BaseActivity {
    /** ログ出力用文字列 */
    private static final String TAG = "EulaActivity";
	/**
	 * Set by the WebView client when loading or SSL fails, and read when the page finishes, so
	 * that the agree and decline buttons are not enabled over an error page. setWebView clears it
	 * before each load.
	 */
	private boolean isError = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The two button listeners are attached before the checks, so both buttons are wired even
        // when a check fails and a finish dialog takes over.
        super.onCreate(savedInstanceState);

        //
        // 初期化
        //
        setContentView(R.layout.eula, R.string.screen_id_eula);
        // This is the base-class setting for back-key handling on this screen.
        setBackKeyAsAbort(false);

        // 「同意する」ボタンを押した時の処理
        findViewById(R.id.bt_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting returns RESULT_OK; every other exit from this screen sets
                // RESULT_CANCELED.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        // 「同意しない」ボタンを押した時の処理
        findViewById(R.id.bt_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        //
        // パーミッションチェック
        //
        if (!hasSystemSignaturePermissions()) {
            // システム署名パーミッション付与チェック
            showPermissionDeniedDialog();
            // Each failed check shows a dialog with a single finish button and returns, so the
            // later checks and the HTTP probe never run.
            return;
       } else if (!isDataConnectionAvailable()) {
            // データ接続チェック
            showDataConnectionNotAvailableDialog();
            return;
        } else if (!CheckTargetDevice.isTargetDevice()) {
            // 機種チェック
            showPermissionDeniedDialog();
            return;
        }

        //
        // HTTP接続チェック
        //
        checkHttpConnection();
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();

        // Binding happens on every resume until it succeeds. Once bound, a resume only
        // re-registers the callback (onPause removes it) and asks for availability again.
        Log.v(TAG, getLocalClassName() + ".onResume");

        // リモートサポートサービスをバインド
        if (!mServiceBound) {
            // The service is looked up by an action string equal to the AIDL interface's class
            // name.
            mServiceIntent = new Intent(IRemoteSupportService.class.getName());
            // finish() does not return from this method, so a return follows it to skip the bind.
            if (getPackageManager().resolveService(mServiceIntent, 0) == null) {
                Log.v(TAG, "service RemoteSupportService not found. finish.");
                finish();
                return;
            }
            Log.v(TAG, "rebind");
            bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        } else {
            // リモートサンポートサービスのコールバックを登録
            try {
                // The flag stops a second registration when onServiceConnected has already
                // registered the callback during this resume.
                if (!mServiceCallbackRegisted) {
                    Log.d(TAG, "call registerCallback()");
                    // alive callbackの登録
                    mRemoteSupportService.registerCallback(mRemoteSupportServiceCallback);
                    mServiceCallbackRegisted = true;
                }
                // リモートサポート利用可否確認
                Log.d(TAG, "call getRemoteServiceAvailability()");
                // The answer comes back asynchronously through notifyRemoteServiceAvailability,
                // not as a return value.
                mRemoteSupportService.getRemoteServiceAvailability();
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }

    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        super.onPause();

        Log.v(TAG, getLocalClassName() + ".onPause");
        // Only the callback is removed here; the binding stays in place across pause and resume,
        // and onDestroy releases it.
        synchronized (mServiceLock) {
            if (mServiceBound) {
                try {
                    if (mServiceCallbackRegisted) {
                        Log.d(TAG, "call unregisterCallback()");
                        // alive callbackの解除
                        mRemoteSupportService.unregisterCallback(mRemoteSupportServiceCallback);
                        mServiceCallbackRegisted = false;
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.v(TAG, getLocalClassName() + ".onDestroy");
        // Passing false means the service is only unbound, per the parameter's documented meaning.
        unbindService(false);
    }

    /**
     * リモートサポートサービスのバインドを解除する。
     * @param stopsService  サービスを停止する場合にtrue
     */
    protected void unbindService(boolean stopsService) {
        // Unregistering must come before unbinding, because after unbindService the binder proxy
        // may no longer reach the service. Clearing mServiceBound first makes a second call a
        // no-op.
        synchronized (mServiceLock) {

            if (mServiceBound) {

                try {
                    if (mServiceCallbackRegisted) {
                        Log.d(TAG, "call unregisterCallback()");
                        // alive callbackの解除
                        mRemoteSupportService.unregisterCallback(mRemoteSupportServiceCallback);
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

    /**
     * リモートサポートサービスと接続時に呼ばれるコールバック
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // The flags are set under mServiceLock, the same lock onPause and unbindService take, so
        // those paths don't read a half-updated state.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (mServiceLock) {

                try {
                    // mServiceBound is set before registerCallback. A RemoteException from
                    // registration therefore still leaves the service marked bound, but with the
                    // callback flag false.
                    mRemoteSupportService = IRemoteSupportService.Stub.asInterface(service);
                    mServiceBound = true;

                    // alive callbackの登録
                    Log.d(TAG, "call registerCallback()");
                    mRemoteSupportService.registerCallback(mRemoteSupportServiceCallback);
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
            // This runs when the service process goes away, not when the activity unbinds. It
            // clears the bound flag so that the next onResume binds again.
            mRemoteSupportService = null;
            mServiceBound = false;
        }
    };

    /** リモートサポートサービスとの接続 */
    protected final Object mServiceLock = new Object();
    /** リモートサポートサービスとの接続状態 */
    protected boolean mServiceBound  = false;
    /** コールバックの登録可否 */
    protected boolean mServiceCallbackRegisted  = false;
    /** リモートサポートサービスのIntent */
    protected Intent mServiceIntent = null;
    /** リモートサポートサービスのインターフェイス */
    private IRemoteSupportService mRemoteSupportService = null;

    /**
     * リモートサポートサービスのコールバック処理
     */
    private IRemoteSupportServiceCallback mRemoteSupportServiceCallback = new IRemoteSupportServiceCallback.Stub() {

        // An unavailable service ends the screen as cancelled, just like pressing decline. An
        // available one is given support state 0.
        @Override
        public void notifyRemoteServiceAvailability(boolean isAvailable, String reason)
                throws RemoteException {
            Log.d(TAG, "notifyRemoteServiceAvailability available:" + isAvailable + " reason:" + reason);
            if (!isAvailable) {
                Log.d(TAG, "RemoteSupportService unavailabled! finish.");
                try {
                    // Unregistering here keeps onPause and unbindService from trying to unregister
                    // a callback for an activity that is already finishing.
                    if (mServiceCallbackRegisted) {
                        // alive callbackの解除
                        Log.d(TAG, "call unregisterCallback()");
                        mRemoteSupportService.unregisterCallback(mRemoteSupportServiceCallback);
                        mServiceCallbackRegisted = false;
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else {
                // リモートサポートサービスの状態を設定
                Log.d(TAG, "RemoteSupportService setSupportState(0)");
                mRemoteSupportService.setSupportState(0);
            }
        }

    };

    /**
     * HTTP connectivity check
     */
    private class AccessTask extends AsyncTask<String, Void, Integer> {
        /**
         * These are the outcome codes that doInBackground hands to onPostExecute to choose between
         * the error dialog, the proxy credential prompt and loading the agreement.
         */
        private static final int SUCCEEDED = 0;
        private static final int FAILED = 1;
        private static final int PROXY_AUTH = 2;

        @Override
        protected Integer doInBackground(String... params) {
            // An empty URL skips the probe and counts as success; setWebView then shows the
            // bundled local asset instead of a remote page.
            Integer retVal = SUCCEEDED;
            String url = params[0];

            if (url.length() != 0) {
                // Prepare HTTP context
                DefaultHttpClient httpClient = new DefaultHttpClient();

                // The proxy settings are read from the application each time a task runs. Edits
                // made in the preferences or credential dialogs therefore take effect on the next
                // retry.
                OruApplication application = (OruApplication) getApplication();
                ProxyProperties proxyProperties = application.getProxyProperties();

                // Proxy settings
                if (proxyProperties.isEnabled()) {
                    // A proxy route is set only when proxying is enabled and the settings accept
                    // this URL; otherwise the request goes direct. Credentials are scoped to the
                    // proxy host and port.
                    if (proxyProperties.shouldPassProxy(url)) {
                        httpClient.getParams().setParameter(
                                ConnRoutePNames.DEFAULT_PROXY,
                                new HttpHost(proxyProperties.host, proxyProperties.port));

                        // Proxy authentication
                        if (proxyProperties.hasCredential()) {
                            httpClient.getCredentialsProvider().setCredentials(
                                    new AuthScope(proxyProperties.host, proxyProperties.port),
                                    new UsernamePasswordCredentials(proxyProperties.userName, proxyProperties.password));
                        }
                    }
                }

                // Make request and process to response
                HttpHead request = new HttpHead(url);
                HttpResponse response = null;
                try {
                    // Any transport or protocol failure is reported as FAILED with no retry, and
                    // the user then decides through the connection dialog.
                    response = httpClient.execute(request);
                } catch (ClientProtocolException e) {
                    Log.e(TAG, e.toString());
                    return FAILED;
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                    return FAILED;
                }

                // Only the status code is used, since HEAD returns no body. For example, 407 gives
                // PROXY_AUTH, 200 gives SUCCEEDED, and 404 or 500 give FAILED.
                int code = response.getStatusLine().getStatusCode();
                if (code == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
                    // Proxy auth error
                    retVal = PROXY_AUTH;
                } else if (code != HttpStatus.SC_OK) {
                    retVal = FAILED;
                }
            }

            return retVal;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // This runs on the UI thread, so it can show dialogs and touch the WebView.
            if (result == FAILED) {
                showInternetConnectionNotAvailableDialog();
            } else if (result == PROXY_AUTH) {
                OruApplication application = (OruApplication) getApplication();
                ProxyProperties proxyProperties = application.getProxyProperties();

                // The current proxy host and port are passed so the credential dialog can name the
                // proxy being authenticated against.
                showProxyAuthenticateDialog(proxyProperties);
            } else {
                // HTTP access was succeeded
                setWebView();
            }
        }
    }

    /**
     * Check Internet connection
     */
    private void checkHttpConnection() {
        // Check Internet connection availability
        if (!isInternetConnectionAvailable(getApplicationContext())) {
            // With no connected active network, no HTTP request is made and the user gets the
            // retry, exit or preferences dialog straight away.
            showInternetConnectionNotAvailableDialog();
            return;
        }

        // A new task is made for every check, because an AsyncTask instance can be executed only
        // once. This is what allows the retry paths to call this method again.
        AccessTask accessTask = new AccessTask();

        // get EULA URL
        String url = getString(R.string.webapi_eula_url);

        // Try to access URL base strings
        accessTask.execute(url);
    }

    private void setWebView() {
    	// The flag is cleared so an error from an earlier attempt doesn't block the buttons after
    	// a successful reload.
    	isError = false ;
        WebView webview = (WebView) findViewById(R.id.webview);
        // Overview mode together with a wide viewport scales the page so that it fits the screen
        // width.
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webview.setVerticalScrollbarOverlay(true);
        
        // get EULA URL
        String url = getString(R.string.webapi_eula_url);
        
        // The client handles every navigation event. Only a clean page finish enables the decision
        // buttons, and any error routes the user back to the connection dialog.
        webview.setWebViewClient(new WebViewClient() {
        	
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		super.onPageFinished(view, url);
        		// After onReceivedError loads the blank page, this is called again for that page.
        		// isError is still true then, so the buttons are not enabled.
        		if (!isError) {
            		// WebViewで「同意する」ボタンを有効にする
                	findViewById(R.id.bt_yes).setEnabled(true);
                    // WebViewで「同意しない」ボタンを有効にする
            		findViewById(R.id.bt_no).setEnabled(true);	
        		}
        	}

        	@Override
        	public void onReceivedError(WebView view, int errorCode,
        			String description, String failingUrl) {
        		super.onReceivedError(view, errorCode, description, failingUrl);

        		// network not available
        		showInternetConnectionNotAvailableDialog();
        		// The flag is set before the blank page is loaded, so it is already true when that
        		// page's onPageFinished arrives.
        		isError = true ;
        		String summary = "";
                view.loadDataWithBaseURL(null, summary, "text/html", "UTF-8", null);
        	}

        	@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link the user follows inside the agreement opens in an external viewer,
                // and returning true keeps the WebView on the agreement.
                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(i);
                return true;
            }
        	
        	@Override
        	public void onReceivedSslError(WebView view,
        			SslErrorHandler handler, SslError error) {
        		// 証明書エラー時は読み込みを中止し、接続エラーとして扱う
        		handler.cancel();
        		// Cancelling the handler stops the load, and the error is reported through the
        		// same dialog as a network failure.
        		isError = true;
        		showInternetConnectionNotAvailableDialog();
        	}
        	
        	 @Override
             public void onReceivedHttpAuthRequest(WebView webView,
                     HttpAuthHandler handler, String host, String realm) {
                 OruApplication application = (OruApplication) getApplication();
                 ProxyProperties proxyProperties = application.getProxyProperties();

                 // Without stored proxy credentials, the default WebViewClient handling is used.
                 // With them, the same user name and password are offered to any host that asks.
                 if (!proxyProperties.hasCredential()) {
                     super.onReceivedHttpAuthRequest(webView, handler, host, realm);
                 } else {
                     handler.proceed(proxyProperties.userName, proxyProperties.password);
                 }
             }
        	
        });

        if (url.length() == 0) {
            // use locale URL

            // get system default locale
            Locale locale = Locale.getDefault();

            // get Locale Strings
            String locale_str = getString(R.string.webapi_eula_locale);

            // Calculate access URL
            String url_localized = "file:///android_asset/index.html." + locale_str;

            // access to URL
            Log.i(TAG, "access url:" + url_localized);
            webview.loadUrl(url_localized);
        } else {
            // access to URL
            webview.loadUrl(url);

        }
    }

    /**
     * システム署名パーミッション付与チェック<br>
     * アプリケーションにシステム署名パーミッションが付与されているかどうかを調べます。
     *
     * @retval true 付与されている
     * @retval false 付与されていない
     */
    private boolean hasSystemSignaturePermissions() {
        // The result is decided by the OdaContextWrappter helper, applied to the system and RCS
        // contexts built below.
        IOdaContext[] contexts = createOdaContexts(this);
        return OdaContextWrappter.hasAvailable(contexts);
    }

    /**
     * システム署名のOdaContext配列を生成します。
     *
     * @return OdaContextインスタンスの配列
     */
    private IOdaContext[] createOdaContexts(Context context) {
        // The array holds one system context and one RCS context, in that order, both built on
        // this activity.
        IOdaContext[] contexts = new IOdaContext[] {
                    new OdaContextSystem(this),
                    new OdaContextRcs(this)
                };
        return contexts;
    }

    /**
     * パーミッション不足ダイアログ表示<br>
    */
    private void showPermissionDeniedDialog() {
        // 終了ダイアログ表示
        showFinishDialog(R.string.failure_title, R.string.failure_message);
    }

    /**
     * On confirm, the new proxy settings are put on the application before the preferences are
     * saved, and only then is the extra callback called. A retry started from it therefore already
     * uses the new proxy.
     */
    private void showPreferencesDialog(final AdditionalCallback additional) {
        PreferencesDialog dialog = new PreferencesDialog(this, AppPreferences.read(this));
        dialog.setCallback(new PreferencesDialog.ICallback() {
            @Override
            public void onPositiveButtonClicked(DialogInterface dialog, int which, AppPreferences preferences) {
                // Set Proxy server host address and port number
                OruApplication application = (OruApplication) getApplication();
                ProxyProperties proxyProperties;
                // Automatic mode asks ProxyServer for settings; manual mode builds them from the
                // host and port the user entered.
                if (preferences.automaticProxySetting) {
                    proxyProperties = ProxyServer.getProxyProperties(EulaActivity.this);
                } else {
                    proxyProperties = new ProxyProperties(preferences.proxyHost, preferences.proxyPort);
                }
                application.setProxyProperties(proxyProperties);

                AppPreferences.write(EulaActivity.this, preferences);

                if (additional != null) {
                    additional.onPositiveButtonClicked();
                }
                dialog.dismiss();
            }

            @Override
            public void onNegativeButtonClicked(DialogInterface dialog, int which) {
                if (additional != null) {
                    additional.onNegativeButtonClicked();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * リモートサポートデータ通信可否判定
     *
     * データ通信による依頼をしても良い状態か調べる。
     *
     * @return データ通信による依頼してよい状態であればtrue、それ以外はfalse。
     */
    private boolean isDataConnectionAvailable() {
        // This returns false only when three things hold: calling the support centre is turned off
        // in resources, the idle-call check is turned on, and the phone is not idle. For example,
        // with those resources at 0 and 1 and the phone ringing, it returns false. Any other
        // combination returns true.
        boolean dataConnectionAvailable = true;

        // 電話コール可否
        boolean callable = (getResources().getInteger(R.integer.support_center_default_callable) != 0);

        // システム通話状態判定の実行可否
        boolean phoneCallIdleCheckEnabled = (getResources().getInteger(R.integer.phone_call_idle_check_enabled) != 0);

        // 通話中判定
        if (!callable && phoneCallIdleCheckEnabled) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                // 通話中につき、依頼はできない。
                dataConnectionAvailable = false;
            }
        }

        // 返却
        return dataConnectionAvailable;
    }

    /**
     * データ接続不可ダイアログ表示
     */
    private void showDataConnectionNotAvailableDialog() {
        showFinishDialog(R.string.data_connection_not_available_title, R.string.data_connection_not_available_message);
    }

    /**
     * Check Internet connection availability
     */
    private boolean isInternetConnectionAvailable(Context context) {
        // A null active network, such as in flight mode, counts as no connection.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null) {
            return connectivityManager.getActiveNetworkInfo().isConnected();
        } else {
            return false;
        }
    }

    /**
     * disconnect Internet connection dialog
     */
    private void showInternetConnectionNotAvailableDialog() {
        // Dialog build and show
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        // The dialog can't be cancelled, so the user must choose retry, exit or preferences. Key
        // events are still passed to the listener supplied by the base class.
        builder.setTitle(R.string.internet_connection_not_available_title);
        builder.setMessage(R.string.internet_connection_not_available_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, mRetryHandler);
        builder.setNegativeButton(R.string.no, mExitHandler);
        builder.setNeutralButton(R.string.preferences, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saving the preferences runs the connection check again with the new proxy.
                // Cancelling the preferences dialog closes the screen.
                showPreferencesDialog(new AdditionalCallback() {
                    @Override
                    public void onPositiveButtonClicked() {
                        checkHttpConnection();
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                        finish();
                    }
                });
            }
        });
        builder.setOnKeyListener(getDialogOnKeyListener());
        builder.show();
    }

    /**
     * This lets the caller of showPreferencesDialog decide what happens after the user confirms or
     * cancels.
     */
    private interface AdditionalCallback {
        void onPositiveButtonClicked();
        void onNegativeButtonClicked();
    }

    private void showProxyAuthenticateDialog(final ProxyProperties proxyProperties) {
        // The dialog title is "host:port"; for example, host proxy and port 8080 show as
        // "proxy:8080".
        ProxyServerAccountDialog dialog = new ProxyServerAccountDialog(
                this, String.format("%s:%d", proxyProperties.host, proxyProperties.port));
        dialog.setCallback(new jp.co.telvezo.orurcmf.dialog.ProxyServerAccountDialog.ICallback() {
            @Override
            public void onPositiveButtonClicked(DialogInterface dialog, int which, String userName, String password) {

                // set credential on Proxy properties
                OruApplication application = (OruApplication) getApplication();
                // Host, port and exclusion list are kept, and only the credentials change. The new
                // object replaces the application's settings, so the next AccessTask and the
                // WebView auth handler use it.
                application.setProxyProperties(new ProxyProperties(
                        proxyProperties.host,
                        proxyProperties.port,
                        proxyProperties.exclusionList,
                        userName,
                        password));

                // Check authentication
                checkHttpConnection();

                // Dismiss dialog
                dialog.dismiss();
            }
            @Override
            public void onNegativeButtonClicked(DialogInterface dialog, int which) {
                // Declining to authenticate closes the screen as cancelled, in the same way as the
                // exit button in the other dialogs.
                mExitHandler.onClick(dialog, which);
            }
        });
        dialog.show();
    }

    /**
     * 終了ダイアログ表示<br>
     */
    private void showFinishDialog(int title, int message) {
        // The dialog can't be cancelled and has only a finish button, so these failed checks
        // always end the screen as cancelled.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton(R.string.finish, mExitHandler);
        alertBuilder.setOnKeyListener(getDialogOnKeyListener());
        alertBuilder.show();
    }

    /**
     * Retry handler
     */
    DialogInterface.OnClickListener mRetryHandler = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The dialog is dismissed before the new check, because that check may open another
            // dialog of its own.
            dialog.dismiss();
            checkHttpConnection();
        }
    };

    /**
     * Exit handler
     */
    DialogInterface.OnClickListener mExitHandler = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // RESULT_CANCELED is set before finish so the caller can tell this exit apart from
            // accepting.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    };

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // 「情報」ボタン
        Intent i = new Intent(getApplicationContext(), InformationActivity.class);
        // Any selected menu item opens the information screen; the item is not checked.
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(i);
        return super.onOptionsItemSelected(item);
    }
}
