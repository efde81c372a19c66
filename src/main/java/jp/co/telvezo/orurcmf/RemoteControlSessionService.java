/*
 * Remote control session service that loads the native oda_svc library when the class is first
 * initialised and gives the base class its trusted certificates, read from the raw portable
 * resource.
 */
package jp.co.telvezo.orurcmf;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import jp.co.telvezo.oda.remote.service.RemoteControlSessionServiceBase;

/**
 * リモートコントロールサービス
 */
public class RemoteControlSessionService
				extends RemoteControlSessionServiceBase {

	static {
		System.loadLibrary("oda_svc");
	}

	/**
	 * 信頼できる証明書配列を取得
	 * @return 証明書配列
	 */
	@Override
	protected X509Certificate[] getTrustedCerts() {
		final ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();

		try {
			// A read or parse failure is only printed, and an empty array is returned instead of
			// throwing.
			certs.add(readX509Certificate(R.raw.portable));

		}catch (final CertificateException exception) {
			exception.printStackTrace();
		}catch (final IOException exception) {
			exception.printStackTrace();
		}
		return certs.toArray(new X509Certificate[certs.size()]);
	}
}
