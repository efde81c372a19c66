/*
 * Checks that RemoteControlSessionService returns a binder only when the intent carries the
 * encoded certificate it trusts. The certificate from the raw resource portable gets a binder. A
 * certificate taken from the JDK trust store gets null, and so does an intent with no certificate
 * at all. It also checks that OdaContextRcs reports itself available.
 */
package jp.co.telvezo.oda;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.co.telvezo.HostRunner;
import jp.co.telvezo.oda.rcs.OdaContextRcs;
import jp.co.telvezo.oda.remote.service.RemoteControlSessionServiceBase;
import jp.co.telvezo.orurcmf.R;
import jp.co.telvezo.orurcmf.RemoteControlSessionService;

/** The remote-control session service serves only a peer whose certificate it trusts. */
@RunWith(HostRunner.class)
public class RemoteControlSessionTest {

    private static Intent withPeer(Certificate peer) throws Exception {
        // The peer travels as its encoded bytes in an extra on an explicit intent for the service.
        return new Intent(RuntimeEnvironment.getApplication(), RemoteControlSessionService.class)
                .putExtra(RemoteControlSessionServiceBase.EXTRA_PEER_CERTIFICATE, peer.getEncoded());
    }

    @Test
    public void onlyATrustedPeerGetsASession() throws Exception {
        RemoteControlSessionService service = Robolectric.setupService(RemoteControlSessionService.class);
        Certificate trusted;
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.portable)) {
            trusted = java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        assertNotNull(service.onBind(withPeer(trusted)));

        KeyStore cacerts = KeyStore.getInstance(KeyStore.getDefaultType());
        // Any certificate from the JVM's default cacerts file serves as the stranger. Loading with
        // a null password reads the store without checking its integrity.
        try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            cacerts.load(in, null);
        }
        // The first alias is enough, because any certificate other than the bundled one must be
        // refused.
        Certificate stranger = cacerts.getCertificate(cacerts.aliases().nextElement());
        assertNull(service.onBind(withPeer(stranger)));
        // An intent with no peer extra is refused in the same way as an untrusted peer.
        assertNull(service.onBind(new Intent(RuntimeEnvironment.getApplication(), RemoteControlSessionService.class)));

        assertTrue(new OdaContextRcs(RuntimeEnvironment.getApplication()).isAvailable());
    }
}
