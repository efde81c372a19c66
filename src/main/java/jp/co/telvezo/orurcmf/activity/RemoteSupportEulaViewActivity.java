/*
 * Shows the end-user license agreement in a WebView, with the remote-session dialogs and
 * floating-window handling of its parent. It loads a configured URL, or a bundled asset picked by
 * locale when that string is empty, and opens tapped links in another app. While in front it sets
 * the shared mIsShowEula and clears mPaused, so the parent's checks treat the EULA as showing.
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

public class RemoteSupportEulaViewActivity extends RemoteSupportControlActivity {

	private static final String TAG = "RemoteSupportEulaViewActivity";

	BroadcastReceiver mReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eulaview);
		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();

		setBackKeyAsAbort(false);

		// 画面ID
		View v = findViewById(R.id.screenIdTextView);
		if ((v != null) && (v instanceof TextView)) {
			TextView tv = (TextView) v;
			tv.setText(getString(R.string.screen_id_eulaview));
		}

		setWebView();

	}

	private void setWebView() {
		WebView webView = (WebView) findViewById(R.id.eulaview_web);

		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setVerticalScrollbarOverlay(true);

		String webview_url = this.getString(R.string.webapi_eula_url);
		webView.setWebViewClient(new WebViewClient() {

			// Web API取得でエラーとなった場合の処理
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

				// 空のファイルを表示する
				view.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				// Links open outside the WebView, kept out of the recents list; returning true
				// stops the WebView from loading them itself.
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS設定
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);
				return true;
			}

		});

		if (webview_url.length() == 0) {
			String localeStr = this.getString(R.string.webapi_eula_locale);
			String filePath = "file:///android_asset/index.html." + localeStr;
			Log.i(TAG, "access url:" + filePath);
			webView.loadUrl(filePath);
		} else {
			webView.loadUrl(webview_url);
		}
	}

	//=================================================================================================
	// inherit

	@Override
	public void onPause() {
		// Cleared before super.onPause, so the parent's check can start the floating window when
		// the EULA leaves the front; mPaused is set under the lock that the dialog show tasks read
		// it under.
		mIsShowEula = false;
		synchronized (mPausedLock) {
			mPaused = true;
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set after super.onResume, so the parent's resume steps run first.
		mIsShowEula = true;
		synchronized (mPausedLock) {
			mPaused = false;
		}
	}

	// =================================================================================================

}
