/*
 * Saves the proxy choice in a private SharedPreferences file and loads it back as an immutable
 * value. Both read and write open the same file name on each call, so no state is held between
 * calls. write always replaces all three keys together, and OruApplication re-reads this value on
 * every system proxy change.
 */
package jp.co.telvezo.orurcmf;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アプリの環境設定 (プロキシの検出方法、手動設定のホストとポート) です。
 */
public class AppPreferences {

	private static final String NAME = "appPreferences";
	private static final String KEY_AUTOMATIC_PROXY_SETTING = "automaticProxySetting";
	private static final String KEY_PROXY_HOST = "proxyHost";
	private static final String KEY_PROXY_PORT = "proxyPort";

	public final boolean automaticProxySetting;
	public final String proxyHost;
	public final int proxyPort;

	public AppPreferences(boolean automaticProxySetting, String proxyHost, int proxyPort) {
		this.automaticProxySetting = automaticProxySetting;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * 保存された設定を読み込みます。保存が無ければ自動設定です。
	 */
	public static AppPreferences read(Context context) {
		SharedPreferences pref = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		// With nothing saved, this yields automatic setting on, an empty host and port -1.
		return new AppPreferences(
				pref.getBoolean(KEY_AUTOMATIC_PROXY_SETTING, true),
				pref.getString(KEY_PROXY_HOST, ""),
				pref.getInt(KEY_PROXY_PORT, -1));
	}

	/**
	 * commit writes synchronously, and its boolean, returned as is, tells whether the values
	 * reached storage.
	 */
	public static boolean write(Context context, AppPreferences preferences) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(KEY_AUTOMATIC_PROXY_SETTING, preferences.automaticProxySetting)
				.putString(KEY_PROXY_HOST, preferences.proxyHost)
				.putInt(KEY_PROXY_PORT, preferences.proxyPort)
				.commit();
	}
}
