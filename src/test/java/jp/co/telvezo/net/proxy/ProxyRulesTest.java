/*
 * Tests three things. The first is which URLs ProxyProperties sends through the proxy. The second
 * is how ProxyServer reads the JVM's http.proxyHost, http.proxyPort and http.nonProxyHosts
 * properties as the automatic setting. The third is how the application takes up proxy-change
 * broadcasts. The three system properties are cleared after every test, so the next test's first
 * read finds no proxy.
 */
package jp.co.telvezo.net.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Proxy;
import android.net.ProxyInfo;
import android.os.Looper;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import jp.co.telvezo.HostRunner;
import jp.co.telvezo.orurcmf.AppPreferences;
import jp.co.telvezo.orurcmf.OruApplication;
import jp.co.telvezo.orurcmf.ProxyServer;

/** Which URLs go through the proxy, and where the automatic setting comes from. */
@RunWith(HostRunner.class)
public class ProxyRulesTest {

    @After
    public void clearSystemProxy() {
        // Without this cleanup, the opening assertion of theAutomaticSettingIsTheSystemProxy would
        // depend on which test ran before it.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    @Test
    public void exclusionsAndLocalHostsBypassTheProxy() {
        ProxyProperties proxy = new ProxyProperties("proxy.corp", 8080, new String[] { ".example.com", "intra.corp" });
        assertTrue(proxy.shouldPassProxy("https://support.center:443"));
        assertFalse(proxy.shouldPassProxy("https://www.example.com/"));
        assertTrue(proxy.shouldPassProxy("https://example.com.evil/"));
        assertFalse(proxy.shouldPassProxy("https://intra.corp/"));
        assertTrue(proxy.shouldPassProxy("https://www.intra.corp/"));
        assertFalse(proxy.shouldPassProxy("https://localhost/"));
        assertFalse(proxy.shouldPassProxy("orcprs://127.0.0.1:9443/"));
        // A default ProxyProperties sends nothing through a proxy, not even an empty URL.
        assertFalse(new ProxyProperties().shouldPassProxy(""));
    }

    @Test
    public void theAutomaticSettingIsTheSystemProxy() {
        // With none of the properties set, the automatic setting is a disabled proxy.
        assertFalse(ProxyServer.getProxyProperties(RuntimeEnvironment.getApplication()).isEnabled());
        System.setProperty("http.proxyHost", "proxy.corp");
        System.setProperty("http.proxyPort", "3128");
        // The pipe-separated value becomes one exclusion per entry. The wildcard "*.local" matches
        // nas.local, but not the bare name local.
        System.setProperty("http.nonProxyHosts", "*.local|printer");
        ProxyProperties proxy = ProxyServer.getProxyProperties(RuntimeEnvironment.getApplication());
        assertEquals("proxy.corp", proxy.host);
        assertEquals(3128, proxy.port);
        assertArrayEquals(new String[] { "*.local", "printer" }, proxy.exclusionList);
        ProxyServer server = ProxyServer.getProxyServer(RuntimeEnvironment.getApplication());
        assertTrue(server.isIgnoredHost("nas.local"));
        assertFalse(server.isIgnoredHost("local"));
    }

    @Test
    public void theAppFollowsAChangeOfTheSystemProxyWhileAutomatic() {
        OruApplication app = (OruApplication) RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Proxy.PROXY_CHANGE_ACTION).putExtra(Proxy.EXTRA_PROXY_INFO,
                ProxyInfo.buildDirectProxy("relay.branch.lan", 3129, List.of("a.com", ".b.com"))));
        // The receiver runs on the main looper, so the looper must be idled before the new
        // properties can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        // The string form puts the host in brackets, then the port, then xl= followed by the
        // exclusions joined with commas.
        assertEquals("[relay.branch.lan] 3129 xl=a.com,.b.com", app.getProxyProperties().toString());

        // After preferences are written with false and a fixed proxy, a later broadcast leaves the
        // host from the earlier broadcast in place.
        AppPreferences.write(app, new AppPreferences(false, "proxy.corp", 8080));
        app.sendBroadcast(new Intent(Proxy.PROXY_CHANGE_ACTION).putExtra(Proxy.EXTRA_PROXY_INFO,
                ProxyInfo.buildDirectProxy("other.lan", 8080)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("relay.branch.lan", app.getProxyProperties().host);
    }
}
