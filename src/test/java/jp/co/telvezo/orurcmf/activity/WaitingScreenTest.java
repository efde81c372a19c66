/*
 * Covers the waiting screen, where the receipt number shows until the operator takes the
 * reservation. setUp drains the shared center's queue, launches, agrees and reads the receipt
 * number from the screen, so each test begins with exactly one reservation waiting, its own. The
 * tests then take it, cancel it, float it while the app is in the background, and register the
 * screen again with the resolver service. They also check ServiceClient's waits, cancel the
 * reservation behind the app's back and use the call button.
 */
package jp.co.telvezo.orurcmf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import jp.co.telvezo.Host;
import jp.co.telvezo.HostRunner;
import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oru.service.IResolverView;
import jp.co.telvezo.oru.service.IResolverViewCallback;
import jp.co.telvezo.oru.service.ResolverViewParam;
import jp.co.telvezo.oru.task.CancelTask;
import jp.co.telvezo.oru.task.Config;
import jp.co.telvezo.oru.webapi.OperatorEndPoint;
import jp.co.telvezo.oru.webapi.ReserveResult;
import jp.co.telvezo.oru.webapi.ServerConfig;
import jp.co.telvezo.orurcmf.IntentFactory;
import jp.co.telvezo.orurcmf.R;
import jp.co.telvezo.orurcmf.ReceiptNumberViewService;
import jp.co.telvezo.utils.ServiceClient;
import supportcenter.SupportCenter;

/** The receipt number, waiting for the operator, and leaving before one comes. */
@RunWith(HostRunner.class)
public class WaitingScreenTest {

    private Host mHost;
    private SupportCenter mCenter;
    private String mReceiptNumber;

    @Before
    public void setUp() throws Exception {
        mCenter = SupportCenter.shared();
        // Each take removes the oldest waiting reservation; draining them here makes the take in a
        // test reach this test's reservation.
        while (!mCenter.command("take").equals("no reservation waiting")) {
            // reservations left by other tests
        }
        mHost = new Host().launch();
        assertTrue(mHost.waitFor(() -> mHost.describe().contains("(Agree)"), 10000));
        mHost.click("Agree");
        assertTrue(mHost.waitForScreen(ResolveActivity.class, 10000));
        // The receipt number as shown is what the center and the floating window are compared
        // with.
        mReceiptNumber = ((TextView) mHost.top().findViewById(R.id.receiptNum)).getText().toString();
    }

    @Test
    public void theOperatorsTakeLeadsToTheConnectScreenWithTheRelay() {
        // The center keeps the reservation, looked up by its receipt number, until it is canceled.
        assertTrue(mCenter.hasReservation(mReceiptNumber));
        String screen = mHost.describe();
        // The number may appear unformatted or in either hyphenated form.
        assertTrue(screen, screen.contains("Phone: 031-234-5678") || screen.contains("Phone: 0312345678")
                || screen.contains("Phone: 03-1234-5678"));
        assertTrue(screen.contains("Business hours: 9:00-17:00 weekdays"));

        // With the queue drained in setUp, take gets this test's reservation and answers with its
        // number.
        assertEquals("took receipt " + mReceiptNumber, mCenter.command("take"));
        assertTrue(mHost.waitForScreen(ConnectActivity.class, 10000));
        OperatorEndPoint endPoint = IntentFactory.getSessionState(mHost.top().getIntent()).getEndPoint();
        // The relay port that the center's resolve answer gave must reach the connect screen's end
        // point.
        assertEquals(mCenter.getRelayPort(), endPoint.getPortNumber());
    }

    @Test
    public void leavingBeforeTheOperatorCancelsTheReservation() {
        mHost.click("Abort");
        mHost.click("Yes");
        // Confirming the abort cancels at the center, which drops the reservation from its map, so
        // hasReservation turns false.
        assertTrue(mHost.waitFor(() -> !mCenter.hasReservation(mReceiptNumber), 5000));
    }

    @Test
    public void theNumberFloatsWhileTheAppIsInTheBackgroundAndATapBringsItBack() {
        mHost.background();
        assertTrue(mHost.waitFor(() -> floating() != null, 3000));
        // The floating window shows the number in square brackets.
        assertEquals("[" + mReceiptNumber + "]", ((TextView) floating().findViewById(R.id.receiptNum)).getText().toString());
        floating().performClick();
        assertTrue(mHost.waitFor(() -> floating() == null, 3000));
        // A tap on the floating window brings the app back: the window goes and the waiting screen
        // is still live.
        assertFalse(mHost.top().isFinishing());
    }

    @Test
    public void aScreenThatRegistersAgainWithTheSameReservationGetsTheNumberAndTheOperator() throws Exception {
        // The resolver service is taken from ResolveBaseActivity's static field.
        IResolverView service = ResolveBaseActivity.mService;
        ReserveResult r = IntentFactory.getReserveResult(mHost.top().getIntent());
        // as a screen made anew gets it: equal values, other objects
        ResolverViewParam same = new ResolverViewParam(
                new ReserveResult(new String(r.cookie), new String(r.receiptNumber), new String(r.htmlContent)),
                ((ResolveActivity) mHost.top()).getUserId_2());
        // The screen's private callback is read by reflection so the service can be started again
        // with the callback the screen already has.
        Field field = ResolveActivity.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        IResolverViewCallback callback = (IResolverViewCallback) field.get(mHost.top());
        // unregister followed by start with an equal but new param acts as a new screen
        // registering for the same reservation.
        assertTrue(service.unregister());
        assertTrue(service.start(same, callback));

        // resumed while shown, then stopped and started afresh: the number shows, not the timeout label
        mHost.background();
        assertTrue(service.resume());
        mHost.step();
        assertTrue(service.stop());
        // The 300 ms pause separates the stop from the next start.
        mHost.waitFor(() -> false, 300);
        assertTrue(service.start(same, callback));
        // step returns the Host, so the background call chains onto it.
        mHost.step().background();
        assertTrue(mHost.waitFor(() -> floating() != null, 3000));
        assertEquals("[" + mReceiptNumber + "]", ((TextView) floating().findViewById(R.id.receiptNum)).getText().toString());

        // the operator takes while no screen is registered: the result waits for the next one
        assertTrue(service.unregister());
        mCenter.command("take");
        // The 1.5 s pause lets the taken result arrive while no screen is registered.
        mHost.waitFor(() -> false, 1500);
        mHost.foreground();
        assertTrue(mHost.top() instanceof ResolveActivity);
        assertTrue(service.start(same, callback));
        // Going to the background and back drives the screen through its resume, which must hand
        // over the held result and lead on to the session.
        mHost.background().foreground();
        assertTrue(mHost.waitForScreen(RemoteSupportActivity.class, 15000));
    }

    @Test
    public void theNumberServiceClientWakesEveryWaiterAndLetsGoOfABindStillPending() throws Exception {
        // Two threads block in waitForServiceStarted on one bound client; the single connection
        // must wake both.
        ServiceClient client = new ServiceClient(mHost.top(), ReceiptNumberViewService.class);
        assertTrue(client.bindService());
        boolean[] started = new boolean[2];
        Thread[] waiters = new Thread[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            waiters[i] = new Thread(() -> started[n] = client.waitForServiceStarted());
            // Daemon threads, so a waiter that never wakes cannot keep the JVM running.
            waiters[i].setDaemon(true);
            waiters[i].start();
        }
        // Wait until both threads are blocked, so the step below wakes waiters already waiting
        // rather than racing them.
        while (waiters[0].getState() != Thread.State.WAITING || waiters[1].getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        // The step delivers the service connection on the main thread, which should wake both
        // waiters.
        mHost.step();
        // Each join is limited to 2 s, so a missed wake-up fails the assertion instead of hanging.
        waiters[0].join(2000);
        waiters[1].join(2000);
        assertTrue(started[0] && started[1]);
        assertTrue(client.unbindService());

        // Binding and unbinding at once, with no step in between, leaves the bind pending when
        // unbind is called; unbind must still succeed.
        assertTrue(client.bindService());
        assertTrue(client.unbindService());
    }

    @Test
    public void aReservationTheCenterNoLongerKnowsEndsInTheErrorDialog() {
        String cookie = IntentFactory.getReserveResult(mHost.top().getIntent()).cookie;
        // Cancelling with the screen's own cookie removes the reservation at the center, and run()
        // does this on the test thread. The app's next resolve then gets error code 3000 from the
        // center, which must lead to the error dialog.
        new CancelTask(new ServerConfig("localhost", "orurcmf", "telvezo"), new Config(1, 0, 0), "u", cookie,
                new ProxyProperties()).run();
        assertTrue(mHost.waitFor(() -> mHost.describe().contains("Could not reach an operator."), 5000));
        mHost.click("OK");
        assertTrue(mHost.waitFor(() -> mHost.top() == null, 3000));
    }

    @Test
    public void callingAsksFirstAndIsRefusedDuringACall() {
        mHost.click("Call the support center");
        assertTrue(mHost.describe().contains("Call the support center?"));
        // The speakerphone box starts unchecked, as the center's page sets
        // speakerphone_default_checked to false.
        assertFalse(((CheckBox) Host.dialog().findViewById(R.id.uses_speakerphone)).isChecked());
        mHost.click("Yes");
        Intent call = mHost.external.get(0);
        // Yes sends out a call intent to the center's number, recorded as the first external
        // intent.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0312345678", call.getDataString());

        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // OFFHOOK means a call is already going on, so a second attempt must be refused.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        mHost.click("Call the support center");
        assertTrue(mHost.describe().contains("You cannot call while another call is in progress."));
    }

    /** The receipt-number window over other apps, if shown. */
    private static View floating() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Scans every window added through the WindowManager and returns the first that holds a
        // view with the icon id; null when none does.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(R.id.icon) != null) {
                return view;
            }
        }
        return null;
    }
}
