/*
 * Startup step with no screen of its own. It stores the proxy settings in the application object,
 * launches SubControllerActivity as a launcher-style main intent set up by
 * IntentFactory.setupEulaIntent, and finishes.
 */
package jp.co.telvezo.orurcmf.activity;

import android.content.Intent;
import android.os.Bundle;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.orurcmf.AppPreferences;
import jp.co.telvezo.orurcmf.IntentFactory;
import jp.co.telvezo.orurcmf.OruApplication;
import jp.co.telvezo.orurcmf.ProxyServer;

public class MainControllerActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		OruApplication app = (OruApplication)getApplication();
		AppPreferences p = AppPreferences.read(getApplicationContext());
		
		// Automatic mode uses the proxy that ProxyServer finds for this context; otherwise the
		// host and port saved in the preferences are used as given.
		if (p.automaticProxySetting) {
			app.setProxyProperties(ProxyServer.getProxyProperties(getApplicationContext()));
		}
		else {
			app.setProxyProperties(new ProxyProperties(p.proxyHost, p.proxyPort));
		}
		
		// A flag is added only when the incoming intent lacks it. A launcher start that already
		// carries NEW_TASK and RESET_TASK_IF_NEEDED yields EXCLUDE_FROM_RECENTS alone; a start
		// with neither flag yields all three.
		int flags = 0;
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
			flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
		}
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) == 0) {
			flags |= Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
		}
		flags |= Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
		Intent intent = new Intent(this, SubControllerActivity.class);
		// setFlags replaces the new intent's flags outright with the value built above.
		intent.setFlags(flags);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		IntentFactory.setupEulaIntent(intent);
		startActivity(intent);
		finish();
	}
}
