/*
 * Base for a bound service that gives a remote control session only to a peer whose DER
 * certificate, passed in the bind Intent, matches one of the trusted certificates or verifies
 * against one of their public keys. onCreate loads the trusted set once from the subclass. onBind
 * parses the peer certificate and checks it with isTrusted, then returns a Binder or null.
 * readX509Certificate(int) is for subclasses that build their trusted set from raw resources.
 */
package jp.co.telvezo.oda.remote.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * 遠隔操作セッションを提供するサービスの基底クラスです。
 * 接続してくる相手の証明書 (Intent の EXTRA_PEER_CERTIFICATE、DER) が信頼できる証明書そのものか、
 * それで署名されている場合だけセッションを提供します。
 */
public abstract class RemoteControlSessionServiceBase extends Service {
    private static final String TAG = "RemoteControlSessionService";

    public static final String EXTRA_PEER_CERTIFICATE = "jp.co.telvezo.oda.remote.PEER_CERTIFICATE";

    /**
     * Starts as an empty array so that isTrusted returns false until onCreate has loaded the
     * subclass's certificates.
     */
    private X509Certificate[] mTrustedCerts = new X509Certificate[0];

    /**
     * @return 信頼できる証明書の配列。
     */
    protected abstract X509Certificate[] getTrustedCerts();

    @Override
    public void onCreate() {
        super.onCreate();
        // The subclass result is used as-is. It must not be null, because the log line and
        // isTrusted both read its length.
        mTrustedCerts = getTrustedCerts();
        Log.d(TAG, String.format("%d trusted certificate(s).", mTrustedCerts.length));
    }

    @Override
    public IBinder onBind(Intent intent) {
        byte[] der = intent.getByteArrayExtra(EXTRA_PEER_CERTIFICATE);
        try {
            // A missing extra skips parsing and falls through to the untrusted path. Bytes that
            // fail to parse throw CertificateException, which is logged before the same rejection.
            if (der != null && isTrusted(readX509Certificate(new ByteArrayInputStream(der)))) {
                return new Binder();
            }
        } catch (CertificateException e) {
            Log.e(TAG, e.toString());
        }
        Log.w(TAG, "peer is not trusted.");
        // Returning null from onBind gives the client no interface, so the bind does not produce a
        // session.
        return null;
    }

    /**
     * @return 相手の証明書が信頼できる証明書のいずれかと同じか、それで署名されている場合 true。
     */
    public boolean isTrusted(X509Certificate peer) {
        // Each trusted certificate is tried first by equality and then as a signer, and the first
        // one that passes returns true. With an empty trusted set, the result is always false.
        for (X509Certificate trusted : mTrustedCerts) {
            if (trusted.equals(peer)) {
                return true;
            }
            try {
                // verify throws a GeneralSecurityException subclass when the signature does not
                // match this key. That exception is caught so the loop goes on to the next trusted
                // certificate.
                peer.verify(trusted.getPublicKey());
                return true;
            } catch (GeneralSecurityException e) {
                // not signed by this one
            }
        }
        return false;
    }

    /**
     * raw リソースの X.509 証明書 (PEM または DER) を読み込みます。
     */
    protected X509Certificate readX509Certificate(int rawResId) throws CertificateException, IOException {
        // The stream is closed in the finally block whether parsing succeeds or throws.
        InputStream is = getResources().openRawResource(rawResId);
        try {
            return readX509Certificate(is);
        } finally {
            is.close();
        }
    }

    private static X509Certificate readX509Certificate(InputStream is) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
    }
}
