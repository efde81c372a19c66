/*
 * Shows the bundled license HTML file in a WebView that is scaled to fit the screen, with
 * scrollbars drawn over the content. Any link the page follows is handed to another app through an
 * ACTION_VIEW intent. A failed load is replaced by a blank page. onResume and onPause set or clear
 * mIsShowLicense and mPaused, changing mPaused under mPausedLock.
 */
package jp.co.telvezo.orurcmf.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import jp.co.telvezo.orurcmf.R;

public class RemoteSupportLicensesActivity extends RemoteSupportControlActivity{

	private static final String TAG = "RemoteSupportLicensesActivity";

    BroadcastReceiver mReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.licenses);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        setBackKeyAsAbort(false);

        // set screen id
        View view = findViewById(R.id.screenIdTextView);
        if (view != null && view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setText(getString(R.string.screen_id_licenses));
        }

        setWebView();
    }

    /**
     * WebViewの設定
     */
    private void setWebView() {
        WebView webView = (WebView) findViewById(R.id.licenses_web);

        // 画面にはみ出る場合は縮小する
        webView.getSettings().setLoadWithOverviewMode(true);
        // A wide viewport together with overview mode lays the page out at its own width, then
        // zooms it out to fit the screen.
        webView.getSettings().setUseWideViewPort(true);

        // スクロールバーをコンテンツに重ねて表示する
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollbarOverlay(true);

        // リンクは別アプリで開く
        WebViewClient wvc = new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // エラー時は空のページを表示する
                view.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
             }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,String url)
            {
                // Every navigation goes to an external viewer. Returning true stops the WebView
                // from loading the URL itself, and the flag keeps the opened activity out of the
                // recents list.
                Uri uri = Uri.parse(url) ;
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                return true;
            }
        };
        webView.setWebViewClient( wvc );

        /* データ読込み */
        String url = "file:///android_asset/license.html";
        Log.i(TAG,"access url:"+url);

        // The file is read from the app's assets folder.
        webView.loadUrl(url);

    }

    @Override
    public void onPause() {
        // The flag is cleared before super.onPause and set after super.onResume, mirroring the
        // information screen.
        mIsShowLicense = false;
        synchronized ( mPausedLock ){
            mPaused = true;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        mIsShowLicense = true;
        synchronized ( mPausedLock ){
            mPaused = false;
        }
    }
}
