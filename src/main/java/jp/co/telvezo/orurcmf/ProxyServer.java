/*
 * Reads the device's HTTP proxy host, port and bypass list, and exposes them as a ProxyServer or
 * as ProxyProperties for the web API client. On API 14 and later the values come from JVM system
 * properties; on older versions they come from the deprecated android.net.Proxy getters, which
 * give no bypass list. A missing host makes getProxyServer return null, and getProxyProperties
 * turns that into a default ProxyProperties. isIgnoredHost checks a host against the bypass list
 * using wildcard patterns.
 */
package jp.co.telvezo.orurcmf;

import android.content.Context;
import android.net.Proxy;
import android.os.Build;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.telvezo.net.proxy.ProxyProperties;

/**
 * プロキシサーバ情報
 */
public class ProxyServer {

	private static final String TAG = ProxyServer.class.getClass().getName().toString();

	/** システムプロパティキー：HTTPPROXYのホスト名 */
	private static final String SYSTEM_PROPERTY_HTTP_PROXY_HOST = "http.proxyHost";
	/** システムプロパティキー：HTTPSPROXYのホスト名 */
	private static final String SYSTEM_PROPERTY_HTTPS_PROXY_HOST = "https.proxyHost";
	/** システムプロパティキー：HTTPPROXYのポート番号 */
	private static final String SYSTEM_PROPERTY_HTTP_PROXY_PORT = "http.proxyPort";
	/** システムプロパティキー：HTTPSPROXYのポート番号 */
	private static final String SYSTEM_PROPERTY_HTTPS_PROXY_PORT = "https.proxyPort";

	/** プロキシホスト名 */
	private String mHost		= "";
	/** プロキシポート番号 */
	private int mPort		= -1;
	/** プロキシホスト名のホワイトリスト */
	private String mIgnoreList[]		= new String[0];

	/**
	 * プロキシサーバ情報を取得する
	 *
	 * @param context
	 * @return
	 *		プロキシサーバ情報
	 */
	public static ProxyServer getProxyServer(Context context) {
		// Context is used only on the older path; the newer path reads process-wide system
		// properties.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ?
				getProxyServerIceCreamSandwich() :
				getProxyServerDefault(context)
		;
	}

	/**
	 * Restful Web API に渡すプロキシ情報を取得する
	 * @param context
	 * @return
	 */
	public static ProxyProperties getProxyProperties(Context context) {
		ProxyServer ps =  getProxyServer(context);
		// A null ProxyServer means no proxy host was found and becomes the no-argument
		// ProxyProperties.
		return (ps == null) ? new ProxyProperties() : new ProxyProperties(ps.getHost(), ps.getPort(), ps.getIgnoreList());
	}

	/**
	 * 尻抜けホストかチェックする
	 *
	 * @param host
	 * @return
	 */
	public boolean isIgnoredHost(String host) {
		boolean ignored = false;
		// Each entry becomes a regex by escaping dots and turning * into .*, and matches()
		// requires the whole host to match. For example, *.local becomes .*\.local, which matches
		// pc.local but not local; an empty list always returns false.
		for (String ignore : mIgnoreList) {
			// 文字列の置換を行い、パターンを作成
			String expr = ignore.replace(".", "\\.");
			expr = expr.replace("*", ".*");

			Pattern ptn = Pattern.compile(expr);
			Matcher matcher = ptn.matcher(host);
			if (matcher.matches()) {
				ignored = true;
				break;
			}
		}
		return ignored;
	}

	/**
	 * プロキシホスト名を取得する
	 *
	 * @return
	 */
	public String getHost() {
		return mHost;
	}

	/**
	 * プロキシポート番号を取得する
	 *
	 * @return
	 */
	public int getPort() {
		return mPort;
	}

	/**
	 * プロキシホスト名のホワイトリストを取得する
	 *
	 * @return
	 */
	public String[] getIgnoreList() {
		return mIgnoreList;
	}

	/*
	 * Android 4.0(Ice Cream Sandwitch)以降のプロキシサーバ情報を取得する
	 *
	 * @return
	 *		プロキシサーバ情報
	 */
	private static ProxyServer getProxyServerIceCreamSandwich() {
		ProxyServer ret = null;

		// プロキシホスト名を取得
		String host = System.getProperty(SYSTEM_PROPERTY_HTTP_PROXY_HOST);
		// プロキシホスト名が取得できなければnull
		if (host == null || host.isEmpty()) {
			return ret;
		}

		// プロキシポート番号を取得
		String portStr = System.getProperty(SYSTEM_PROPERTY_HTTP_PROXY_PORT);
		// A missing or empty port becomes -1, the same value a new ProxyServer holds by default; a
		// non-numeric port makes parseInt throw NumberFormatException to the caller.
		if (portStr == null || portStr.isEmpty()) {
			// プロキシポート番号が取得できなければ-1
			portStr = "-1";
		}
		final int port = Integer.parseInt(portStr);

		// ホワイトリストを取得("|"区切り)
		String nonProxyHosts = System.getProperty("http.nonProxyHosts");
		String[] ignoreList = new String[0];
		// The property is split on the pipe character, so localhost|*.local gives two entries; a
		// missing or empty property leaves the list empty.
		if (nonProxyHosts != null && nonProxyHosts.isEmpty() == false) {
			ignoreList = nonProxyHosts.split("\\|");
		}

		ret = new ProxyServer();
		ret.mHost = host;
		ret.mPort = port;
		ret.mIgnoreList = ignoreList;
		return ret;

	}

	/*
	 * Android 4.0(Ice Cream Sandwitch)未満のプロキシサーバ情報を取得する
	 *
	 * @param context
	 * @return
	 *		プロキシサーバ情報
	 */
	@SuppressWarnings("deprecation")
	private static ProxyServer getProxyServerDefault(Context context) {

		// プロキシホスト名を取得
		String host = Proxy.getHost(context);
		// A null host returns before the port is read; otherwise mIgnoreList keeps its empty
		// default.
		if (host == null) {
			// プロキシホスト名が取得できなければnull
			return null;
		}

		// プロキシポート番号を取得
		int port = Proxy.getPort(context);

		// ホワイトリストはない

		ProxyServer ret = new ProxyServer();
		ret.mHost = host;
		ret.mPort = port;

		return ret;
	}
}
