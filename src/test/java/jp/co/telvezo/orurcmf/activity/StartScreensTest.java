/*
 * Covers the way from launch to the waiting screen: the terms screen and its two buttons, and the
 * cases that end the app (an unsupported model, the host app reporting it is unavailable or being
 * absent, a center page the app cannot use). It also covers the network check with its preferences
 * dialog, a saved proxy that asks for an account, and the information screens from the menu. Each
 * test gets a new Host after the shared SupportCenter is up, and an ended app shows as mHost.top()
 * being null. Tests that change the shared center put the change back.
 */
package jp.co.telvezo.orurcmf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import jp.co.telvezo.Host;
import jp.co.telvezo.HostRunner;
import jp.co.telvezo.orurcmf.AppPreferences;
import jp.co.telvezo.orurcmf.OruApplication;
import jp.co.velralio.advop.remotesupport.RemoteSupportService;
import supportcenter.SupportCenter;

/** The start, the terms of service and the information screens. */
@RunWith(HostRunner.class)
public class StartScreensTest {

    private Host mHost;

    @Before
    public void setUp() throws Exception {
        // The first call creates the one center of the JVM, since port 443 can be bound once;
        // calling it before the Host means the web API is listening when the app starts.
        SupportCenter.shared();
        mHost = new Host();
    }

    private void launchToEula() {
        // Launches, then waits up to 10 s until the screen text shows an Agree button, which marks
        // the terms screen.
        mHost.launch();
        assertTrue(mHost.waitFor(() -> mHost.describe().contains("(Agree)"), 10000));
    }

    @Test
    public void agreeingLeadsToTheReserveScreen() {
        launchToEula();
        mHost.click("Agree");
        // Either screen after the terms counts as reaching the reservation step.
        assertTrue(mHost.waitFor(() -> mHost.top() instanceof ReserveActivity || mHost.top() instanceof ResolveActivity, 5000));
    }

    @Test
    public void disagreeingEndsTheApp() {
        launchToEula();
        mHost.click("Disagree");
        // Disagree ends the app at once, with no wait.
        assertNull(mHost.top());
    }

    @Test
    public void anotherModelCannotStart() {
        // A model name that the app does not support; the app must say so and end after Finish.
        ShadowBuild.setModel("SH-01A");
        mHost.launch();
        assertTrue(mHost.waitFor(() -> mHost.describe().contains("This device cannot use remote support."), 5000));
        mHost.click("Finish");
        assertNull(mHost.top());
    }

    @Test
    public void theHostAppSayingUnavailableEndsTheApp() {
        launchToEula();
        // Withdrawing availability on the host app's service reaches the app through its
        // registered callback; the step lets that run on the main thread.
        mHost.remoteSupport.setAvailability(false, "maintenance");
        mHost.step();
        assertNull(mHost.top());
    }

    @Test
    public void withoutTheRemoteSupportHostAppTheAppEnds() {
        // With the host app's service component removed the app cannot bind it, and the launch
        // alone must end the app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeService(
                new ComponentName("jp.co.velralio.advop.remotesupport", RemoteSupportService.class.getName()));
        mHost.launch();
        assertNull(mHost.top());
    }

    @Test
    public void aCenterPageWithABadPhoneNumberEndsInTheFatalErrorDialog() throws Exception {
        // A hyphenated number in the center's waiting page must end in the fatal error dialog. The
        // finally puts back the default number before anything else, because the center is shared
        // by every test in the JVM and later tests expect 0312345678.
        SupportCenter.shared().phoneNumber = "03-1234-5678";
        try {
            launchToEula();
            mHost.click("Agree");
            assertTrue(mHost.waitFor(() -> mHost.describe().contains("An unexpected error occurred."), 10000));
        } finally {
            SupportCenter.shared().phoneNumber = "0312345678";
        }
        mHost.click("OK");
        assertNull(mHost.top());
    }

    @Test
    public void withoutNetworkThePreferencesCanBeSetAndTheCheckRunsAgain() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app sees as no network at launch.
        shadowOf(cm).setActiveNetworkInfo(null);
        mHost.launch();
        assertTrue(mHost.describe().contains("Cannot reach the network. Retry?"));
        mHost.click("Preferences");
        AlertDialog dialog = (AlertDialog) Host.dialog();
        ((Spinner) dialog.findViewById(jp.co.telvezo.orurcmf.R.id.preferences_proxy_detection_method_spiner)).setSelection(1);
        // Selection 1 turns automatic proxy detection off, as the saved automaticProxySetting of
        // false below shows; the step lets the selection take effect before the fields are filled.
        mHost.step();
        EditText host = dialog.findViewById(jp.co.telvezo.orurcmf.R.id.preferences_proxy_host_edit);
        EditText port = dialog.findViewById(jp.co.telvezo.orurcmf.R.id.preferences_proxy_port_edit);
        host.setText("proxy.example");
        // Port 0 keeps OK disabled and 8080 enables it, so the dialog checks the port before it
        // lets the settings be saved.
        port.setText("0");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        port.setText("8080");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // The network comes back before OK, so the check that OK runs again passes and leads on to
        // the terms screen.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        mHost.click("OK");
        // The manual setting and host are saved, and the port reaches the application's proxy
        // properties.
        AppPreferences saved = AppPreferences.read(RuntimeEnvironment.getApplication());
        assertFalse(saved.automaticProxySetting);
        assertEquals("proxy.example", saved.proxyHost);
        assertEquals(8080, ((OruApplication) RuntimeEnvironment.getApplication()).getProxyProperties().port);
        assertTrue(mHost.waitFor(() -> mHost.describe().contains("(Agree)"), 5000));
    }

    @Test
    public void aSavedProxyThatNeedsAnAccountCarriesTheWebApiAndTheSession() throws Exception {
        SupportCenter center = SupportCenter.shared();
        // Each take removes the oldest waiting reservation, so the loop ends once the queue is
        // empty and a later take in this test can only get this test's reservation.
        while (!center.command("take").equals("no reservation waiting")) {
            // reservations left by other tests
        }
        // accept clears any refusal that an earlier drop left in the shared center's relay.
        center.command("accept");
        // The proxy points at the center's proxy port and is written before launch, so the app
        // uses it from its first request.
        AppPreferences.write(RuntimeEnvironment.getApplication(), new AppPreferences(false, "localhost", center.getProxyPort()));
        launchToEula();
        mHost.click("Agree");
        // The center's proxy answers 407 to any CONNECT without the right Basic credentials, so
        // the app asks for an account naming the proxy host and port.
        String asks = "The proxy server localhost:" + center.getProxyPort() + " needs a user name and a password.";
        assertTrue(mHost.waitFor(() -> mHost.describe().contains(asks), 10000));
        Dialog first = Host.dialog();
        enterAccount(SupportCenter.PROXY_USER, "wrong");
        // A wrong password draws another 407, so a new dialog, not the first one, must ask again.
        assertTrue(mHost.waitFor(() -> Host.dialog() != null && Host.dialog() != first && mHost.describe().contains(asks), 10000));
        // Clearing the list here leaves only the tunnels opened with the right account.
        center.tunnels().clear();
        enterAccount(SupportCenter.PROXY_USER, SupportCenter.PROXY_PASSWORD);
        assertTrue(mHost.waitForScreen(ResolveActivity.class, 10000));
        // Exactly one tunnel, to the web API on 443 under HOST_NAME: every call the app made until
        // the waiting screen went through the proxy over that one CONNECT.
        assertEquals(List.of(SupportCenter.HOST_NAME + ":443"), center.tunnels());

        // The take lets the app's resolve get the relay address; a relay tunnel among more than
        // two tunnels shows the session itself also went through the proxy.
        assertTrue(center.command("take").startsWith("took receipt"));
        assertTrue(mHost.waitForScreen(RemoteSupportActivity.class, 15000));
        assertTrue(center.tunnels().toString(), center.tunnels().size() > 2
                && center.tunnels().contains(SupportCenter.HOST_NAME + ":" + center.getRelayPort()));
        mHost.shutdown();
    }

    /**
     * Fills the current dialog's user name and password, then presses OK; the dialog is looked up
     * afresh for each field.
     */
    private void enterAccount(String userName, String password) {
        ((EditText) Host.dialog().findViewById(jp.co.telvezo.orurcmf.R.id.proxy_server_user_name_edit)).setText(userName);
        ((EditText) Host.dialog().findViewById(jp.co.telvezo.orurcmf.R.id.proxy_server_password_edit)).setText(password);
        mHost.click("OK");
    }

    @Test
    public void theMenuOpensTheInformationWithTermsAndLicenses() throws Exception {
        launchToEula();
        // The receiver count is taken on the terms screen and compared at the end, after the
        // menu's screens were opened and closed.
        int receivers = menuCloseReceivers();
        shadowOf(mHost.top()).clickMenuItem(jp.co.telvezo.orurcmf.R.id.menu_information);
        mHost.step();
        assertTrue(mHost.top() instanceof InformationActivity);
        assertTrue(mHost.describe().contains("Remote Support 1.0"));
        ListView list = mHost.top().findViewById(jp.co.telvezo.orurcmf.R.id.informationListView);
        // Item 1 of the information list opens the licenses and item 0 the terms view.
        shadowOf(list).performItemClick(1);
        mHost.step();
        assertTrue(mHost.top() instanceof LicensesActivity);
        WebView web = mHost.top().findViewById(jp.co.telvezo.orurcmf.R.id.licenses_web);
        // The licenses page is loaded from the app's assets.
        assertEquals("file:///android_asset/license.html", shadowOf(web).getLastLoadedUrl());
        mHost.top().finish();
        mHost.step();
        assertTrue(mHost.top() instanceof InformationActivity);
        shadowOf(list).performItemClick(0);
        mHost.step();
        assertTrue(mHost.top() instanceof EulaViewActivity);
        mHost.top().finish();
        mHost.step();
        // The second finish closes the information screen, which leads back to the terms screen.
        mHost.top().finish();
        mHost.step();
        assertTrue(mHost.top() instanceof EulaActivity);
        // the closed screens left no menu-close receiver behind
        assertEquals(receivers, menuCloseReceivers());
    }

    private static int menuCloseReceivers() throws Exception {
        // Reads the support library's private receiver map by reflection; its size is the number
        // of receivers registered with the app's LocalBroadcastManager, and the lookup relies on
        // that field being named mReceivers.
        Field field = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        field.setAccessible(true);
        return ((Map<?, ?>) field.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))).size();
    }
}
