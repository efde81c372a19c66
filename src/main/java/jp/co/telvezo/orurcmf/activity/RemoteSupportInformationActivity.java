/*
 * Shows an information screen whose list has four rows: terms of use, licenses, preferences, and
 * version, with the app name and version shown under the version row. Tapping the first two rows
 * sets the matching inherited flag and starts the screen that IntentFactory builds, passing
 * mInterrupt along. Tapping preferences opens a dialog. On OK it works out proxy settings, hands
 * them to the application object and saves the preferences. onResume and onPause set or clear
 * mIsShowInformation and mPaused, and change mPaused only while holding mPausedLock.
 */
package jp.co.telvezo.orurcmf.activity;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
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
import jp.co.telvezo.orurcmf.IntentFactory;
import jp.co.telvezo.orurcmf.OruApplication;
import jp.co.telvezo.orurcmf.ProxyServer;
import jp.co.telvezo.orurcmf.R;
import jp.co.telvezo.orurcmf.dialog.PreferencesDialog;

public class RemoteSupportInformationActivity extends RemoteSupportControlActivity{

	private static final String TAG = "RemoteSupportInformationActivity";

    BroadcastReceiver mReceiver;

    private ListView m_infoMenuList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.information);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        setBackKeyAsAbort(false);

        // set screen id
        View view = findViewById(R.id.screenIdTextView);
        // The cast only runs when a TextView is found, so a layout without this id leaves the
        // screen id unset instead of failing.
        if (view != null && view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setText(getString(R.string.screen_id_information));
        }

        // set list data
        SimpleAdapter adapter;
        // Each row map's "title" goes to text1 and its "comment" goes to text2 in the
        // information_list row. These keys must match the ones createData puts.
        adapter = new SimpleAdapter(
                this,
                createData(),
                R.layout.information_list,
                new String[] {"title", "comment"},
                new int[] {android.R.id.text1, android.R.id.text2}
                );

        // set view
        m_infoMenuList = (ListView)findViewById(R.id.informationListView);
        m_infoMenuList.setAdapter(adapter);
        m_infoMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> a_parent, View a_view, int a_position,
                    long a_id) {
                // Positions follow the order of the titles array in createData, so reordering that
                // array means changing these cases. The version row does nothing when tapped
                // because its text is already shown as the comment.
                switch( a_position ){
                case 0: // 使用許諾契約
                    // The licenses screen also sets mIsShowLicense true when it resumes and false
                    // when it pauses.
                    mIsShowEula = true;
                    startActivity( IntentFactory.createRemoteSupportEulaViewIntent(
                            getApplicationContext(), mInterrupt ) );
                    break;
                case 1: // ライセンス
                    mIsShowLicense = true;
                    startActivity( IntentFactory.createRemoteSupportLicensesIntent(
                            getApplicationContext(), mInterrupt ) );
                    break;
                case 2:	// 環境設定
                    // Passing null means nothing extra runs after either button.
                    showPreferencesDialog( null );
                    break;
                case 3:	// バージョン情報
                    break;
                default:
                    break;
                }
            }
        });
     }

    // 環境設定
    private void showPreferencesDialog( final AdditionalCallback additional )
    {
        // The dialog starts from the currently stored preferences.
        PreferencesDialog dialog = new PreferencesDialog(this, AppPreferences.read(this));
        dialog.setCallback(new PreferencesDialog.ICallback() {
            @Override
            public void onPositiveButtonClicked(DialogInterface dialog, int which, AppPreferences prefs) {

                OruApplication app = (OruApplication) getApplication();
                ProxyProperties proxy;
                // With automatic setting on, the proxy is looked up through ProxyServer and the
                // entered host and port are ignored.
                if (prefs.automaticProxySetting) {
                    proxy = ProxyServer.getProxyProperties(RemoteSupportInformationActivity.this);
                }
                else {
                    proxy = new ProxyProperties(prefs.proxyHost, prefs.proxyPort);
                }
                // The application holds the proxy that ReserveActivity reads each time it starts a
                // task, so the change applies to the next reservation.
                app.setProxyProperties(proxy);

                AppPreferences.write(RemoteSupportInformationActivity.this, prefs);
                // Extra actions run after the preferences are saved and before the dialog closes.
                if (additional != null) {
                    additional.onPositiveButtonClicked();
                }
                dialog.dismiss();
            }

            @Override
            public void onNegativeButtonClicked(DialogInterface dialog, int which) {
                if(additional != null) {
                    additional.onNegativeButtonClicked();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Lets a caller chain its own work after the preferences dialog closes, for either button.
     */
    private interface AdditionalCallback {
        public void onPositiveButtonClicked();
        public void onNegativeButtonClicked();
    }

    // リストの項目生成
    private List<Map<String, String>> createData()
    {
        // The comments array below must have the same length, because the loop indexes both arrays
        // by i.
        String[] titles = {
                getString(R.string.title_terms_of_service),
                getString(R.string.title_licenses),
                getString(R.string.title_preferences),
                getString(R.string.title_version) };
        // If the package lookup fails, the version stays empty and the row shows the app name
        // followed by a trailing space.
        String appVersion = "";
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(),PackageManager.GET_META_DATA);
            appVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Only the fourth row has a comment. For example, app name "Foo" and versionName "2.1"
        // give "Foo 2.1".
        String[] comments = { "", "", "", getString(R.string.app_name) + " " + appVersion };
        List<Map<String, String>> retDataList = new ArrayList<Map<String, String>>();
        for (int i = 0; i < titles.length; i++) {
            Map<String, String> data = new HashMap<String, String>();
            data.put("title", titles[i]);
            data.put("comment", comments[i]);
            retDataList.add(data);
        }
        return retDataList;

    }

    @Override
    public void onPause() {
        // Flags are cleared before super.onPause, while onResume sets them after super.onResume,
        // so state is updated on the inside of the base class calls.
        mIsShowInformation = false;
        synchronized ( mPausedLock ){
            mPaused = true;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        mIsShowInformation = true;
        synchronized ( mPausedLock ){
            mPaused = false;
        }
    }

}
