/*
 * Keeps one proxy setting for the whole process and starts listening for system proxy changes when
 * the process starts. A change is applied only while the saved preference says automatic, and that
 * preference is read again on every change. Other code reads the current value through
 * getProxyProperties. It also lists the screen-capture and input back-ends in the order they are
 * tried.
 */
package jp.co.telvezo.orurcmf;

import android.app.Application;

import jp.co.telvezo.net.proxy.ProxyChangeListener;
import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.oda.rcs.OdaContextRcs;
import jp.co.telvezo.oda.system.OdaContextSystem;

/**
 * アプリケーション。すべてのタスクが使うプロキシ設定を保持し、自動設定の間はシステムの変更に追従します。
 */
public class OruApplication extends Application {

	/**
	 * volatile so a value set by the listener callback on one thread is seen by readers on others;
	 * each set replaces the whole object in one write.
	 */
	private volatile ProxyProperties mProxyProperties = new ProxyProperties();
	private ProxyChangeListener mProxyChangeListener = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mProxyChangeListener = new ProxyChangeListener(this);
		mProxyChangeListener.start(new ProxyChangeListener.IProxyChangeListener() {
			@Override
			public void onProxyChanged(ProxyProperties proxyProperties) {
				// Read on each change, so switching to manual takes effect without restarting the
				// listener.
				if (AppPreferences.read(OruApplication.this).automaticProxySetting) {
					setProxyProperties(proxyProperties);
				}
			}
		});
	}

	public ProxyProperties getProxyProperties() {
		return mProxyProperties;
	}

	public void setProxyProperties(ProxyProperties proxyProperties) {
		mProxyProperties = proxyProperties;
	}

	/**
	 * 画面取得・入力操作の手段を、優先する順に返します。
	 */
	public IOdaContext[] createOdaContexts() {
		return new IOdaContext[] {
				new OdaContextSystem(this),
				new OdaContextRcs(this)
		};
	}
}
