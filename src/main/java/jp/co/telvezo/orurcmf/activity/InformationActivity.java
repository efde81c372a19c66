/*
 * Shows the application information menu, a four-row list of terms of service, licenses, settings
 * and version, and ties the screen's life to a remote support service. createData builds one
 * title/comment map per row, and SimpleAdapter shows those maps in the ListView. Tapping row 0
 * opens EulaViewActivity, row 1 opens LicensesActivity, and row 2 opens a preferences dialog whose
 * positive button applies proxy settings to the application and saves them; tapping the version
 * row does nothing. onResume binds to the service or restores the callback, and on connection the
 * callback is registered and availability requested. An unavailable report finishes the screen
 * with RESULT_CANCELED. onPause removes the callback, and onDestroy drops the "menu.CLOSE"
 * receiver and unbinds.
 */
package jp.co.telvezo.orurcmf.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.orurcmf.AppPreferences;
import jp.co.telvezo.orurcmf.OruApplication;
import jp.co.telvezo.orurcmf.ProxyServer;
import jp.co.telvezo.orurcmf.R;
import jp.co.telvezo.orurcmf.dialog.PreferencesDialog;
import jp.co.velralio.advop.remotesupport.IRemoteSupportService;
import jp.co.velralio.advop.remotesupport.IRemoteSupportServiceCallback;

/**
 * アプリケーション情報表示メニューActivity
 */
public class InformationActivity extends ResolveBaseActivity {
    private static final String TAG = "InformationActivity";

    /**
     * Filled once in onCreate; row positions follow the order of the list built by createData.
     */
    private ListView m_infoMenuList;         // メニューリストViewのオブジェクト
    /**
     * Held as a field because both onReceive and onDestroy unregister this same instance.
     */
    BroadcastReceiver mReceiver;

    // RemoteSupportServiceの提供を受ける
    protected final Object mServiceLock = new Object();
    /**
     * mServiceBound covers the binding and mServiceCallbackRegisted covers the callback. They
     * differ between onPause and the next onResume, when the binding remains but the callback is
     * removed.
     */
    protected boolean mServiceBound = false;
    protected boolean mServiceCallbackRegisted = false;
    private IRemoteSupportService mRemoteSupportService = null;
    protected Intent mServiceIntent = null;

    /**
     * Runs after bindService in onResume succeeds. It holds mServiceLock while storing the service
     * and registering, the same lock onPause and unbindService take.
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
                    // Set only once registerCallback returns without a RemoteException. After a
                    // failure, the next onResume sees the binding and retries the registration in
                    // its else branch.
                    mServiceCallbackRegisted = true;

                    // Activity表示前に呼び出す。有効状態が変化した場合、通知を受ける
                    Log.d(TAG, "call getRemoteServiceAvailability()");
                    // Its return value is not used; only reports delivered to
                    // notifyRemoteServiceAvailability change what the screen does.
                    mRemoteSupportService.getRemoteServiceAvailability();
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        // After the service connection is lost, the reference is dropped and the flag cleared, so
        // the next onResume resolves and binds again.
        public void onServiceDisconnected(ComponentName className) {
            mRemoteSupportService = null;
            mServiceBound = false;
        }
    };

    /**
     * One instance serves for every registerCallback and unregisterCallback call in this class.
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
                    // Skips the call if onPause or unbindService already removed the callback, so
                    // the service is never asked to unregister it twice from here.
                    if (mServiceCallbackRegisted) {
                        Log.d(TAG, "call unregisterCallback()");
                        mRemoteSupportService.unregisterCallback(mRemoteSupportServiceCallback);
                        mServiceCallbackRegisted = false;
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }
                // The cancelled result reaches a caller that started this screen for a result, and
                // the screen closes at once.
                setResult(RESULT_CANCELED);
                finish();
            } else {
                // サポート状態を0に設定する
                Log.d(TAG, "RemoteSupportService setSupportState(0)");
                // Reached only when available is true; the value 0 is passed unchanged on every
                // such report.
                mRemoteSupportService.setSupportState(0);
            }
        }
    };

    /**
     * 初期表示処理<br>
     * メニューリストの各項目の情報をセットする<br>
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.information);

        // アクションバー非表示
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        // バックキーを押された場合は戻る処理にする
        setBackKeyAsAbort(false);

        // 画面IDを表示
        View v = findViewById(R.id.screenIdTextView);
        // findViewById yields null when the current layout lacks the id, so the screen id text is
        // written only to a real TextView.
        if (v != null && v instanceof TextView) {
            TextView screenIdTextView = (TextView)v;
            screenIdTextView.setText(getString(R.string.screen_id_information));
        }

        // ブロードキャストレシーバーを生成
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("menu.CLOSE");
        // Another component in the same process can close this menu by sending the local
        // "menu.CLOSE" broadcast.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering here, before finish, stops further deliveries. The second
                // unregister in onDestroy is then ignored by LocalBroadcastManager.
                LocalBroadcastManager.getInstance(InformationActivity.this.getApplicationContext())
                                     .unregisterReceiver(InformationActivity.this.mReceiver);
                InformationActivity.this.finish();
            }
        };
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, intentFilter);

        // The "title" value of each map goes to text1 and "comment" to text2, so these keys must
        // match the ones createData puts into every map.
        SimpleAdapter adapter
             = new SimpleAdapter(this, createData(), R.layout.information_list,
                                 new String[]{ "title", "comment" },
                                 new int[]{ android.R.id.text1, android.R.id.text2 });

        m_infoMenuList = (ListView) findViewById( R.id.informationListView );
        m_infoMenuList.setAdapter(adapter);

        // リストをクリックされた場合の処理
        m_infoMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow createData's order: 0 is terms of service, 1 licenses, 2
                // preferences. Position 3, the version row, falls to default and does nothing.
                switch(position) {
                    case 0: {
                        // 利用規約
                        mIsShowEula = true;
                        Intent intent = new Intent(getApplicationContext(), EulaViewActivity.class);
                        // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps the opened screen out of the
                        // recent-tasks list.
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                        break;
                    }
                    case 1: {
                        // ライセンス情報
                        mIsShowLicense = true;
                        Intent intent = new Intent(getApplicationContext(), LicensesActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                        break;
                    }
                    case 2: {
                        // 設定ダイアログ
                        showPreferencesDialog(null);
                        break;
                    }
                    default:
                        break;
                    }
           }
        });
    }

    /**
     * Lets a caller run extra steps after the dialog's positive or negative button. The only call
     * in this class passes null, so neither method runs here.
     */
    private interface AdditionalCallback {
        public void onPositiveButtonClicked();
        public void onNegativeButtonClicked();
    }

    private void showPreferencesDialog(AdditionalCallback aCallback) {
        final AdditionalCallback additional = aCallback;
        // The dialog starts from the preferences currently stored by AppPreferences.
        PreferencesDialog dialog = new PreferencesDialog(this, AppPreferences.read(this));
        dialog.setCallback(new PreferencesDialog.ICallback() {
            @Override
            public void onPositiveButtonClicked(android.content.DialogInterface dialog,
                                                int which,
                                                jp.co.telvezo.orurcmf.AppPreferences preferences) {
                OruApplication app = (OruApplication) getApplication();
                ProxyProperties prop = null;
                
                // With automatic proxy setting, the proxy comes from ProxyServer for this
                // activity. Otherwise it is built from the host and port entered in the dialog.
                if (preferences.automaticProxySetting == true) {
                    prop = ProxyServer.getProxyProperties(InformationActivity.this);
                } else {
                    try {
                        // An IllegalArgumentException from the constructor is only logged, and
                        // prop stays null.
                        prop = new ProxyProperties(preferences.proxyHost, preferences.proxyPort);
                    } catch( IllegalArgumentException e ) {
                        Log.e(TAG, e.toString());
                    }
                }
                // Settings are applied and saved only when a proxy was obtained. For example, a
                // manual host and port that the constructor rejects leaves prop null, so neither
                // the proxy nor any other changed preference is written.
                if( prop != null )  {
                    app.setProxyProperties(prop);
                    AppPreferences.write(InformationActivity.this, preferences);
                }
                // The additional callback runs whether or not the settings were saved, and before
                // the dialog closes.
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
                // The negative button saves nothing and only closes the dialog, after any
                // additional callback.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Builds one map per row from two parallel arrays of equal length: the four titles and their
     * comments. Only the version row gets a non-empty comment.
     */
    private List<Map<String, String>> createData() {
        String[] dataTitlesString
                = new String[]{ getString(R.string.title_terms_of_service),
                                getString(R.string.title_licenses),
                                getString(R.string.title_preferences),
                                getString(R.string.title_version) };

        // Stays empty when the package lookup fails, so the version row then shows the app name
        // followed by a single space.
        String versionName = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),
                                                                  PackageManager.GET_META_DATA);
            // If versionName is null, the string concatenation below renders it as the text
            // "null".
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String[] dataCommentsString
                = new String[]{ "", "", "", getString(R.string.app_name) + " " + versionName};

        List<Map<String, String>> retDataList = new ArrayList<Map<String, String>>();
        // Each map has exactly the keys "title" and "comment", which the SimpleAdapter in onCreate
        // reads.
        for( int listNum=0; listNum<dataTitlesString.length; listNum++ ) {
            Map<String, String> data = new HashMap<String, String>();
            data.put( "title", dataTitlesString[listNum] );
            data.put( "comment", dataCommentsString[listNum] );
            retDataList.add( data );
        }

        return retDataList;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike the agreement screen, this flag is set before the service check, so it is true
        // even when the screen then finishes for lack of the service; onPause clears it.
        mIsShowInformation = true;

        Log.v(TAG, getLocalClassName() + ".onResume");

        if (mServiceBound == false) {
            // サービスに接続
            mServiceIntent = new Intent(IRemoteSupportService.class.getName());
            // The service is looked up by an action equal to the interface's fully qualified name.
            // If nothing resolves, the menu finishes instead of binding.
            if( getPackageManager().resolveService(mServiceIntent, 0) == null ) {
                Log.v(TAG, "service RemoteSupportService not found. finish.");
                finish();
                return;
            }

            Log.v(TAG, "rebind");
            // mServiceBound is not set here; it becomes true only when onServiceConnected runs.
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
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.v(TAG, getLocalClassName() + ".onPause");

        synchronized (mServiceLock) {
            // The binding is kept across the pause, and only the callback is removed, so the next
            // onResume takes the already-bound branch.
            if (mServiceBound == true) {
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
        // Cleared on every pause, whether or not a service was bound.
        mIsShowInformation = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.v(TAG, getLocalClassName() + ".onDestroy");

        // Closed without the broadcast, the receiver is still registered.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        unbindService(false);
    }

    /**
     * Runs under mServiceLock. It unregisters the callback if it is registered, clears
     * mServiceBound, and only then unbinds, so Context.unbindService is never reached for a
     * connection this activity does not mark as bound.
     */
    protected void unbindService(boolean stopsService) {
        synchronized (mServiceLock) {
            if (mServiceBound == true) {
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

                // This resolves to the Context method taking a ServiceConnection, not to the
                // boolean overload declared here.
                unbindService(mServiceConnection);
            }
        }
    }

}
