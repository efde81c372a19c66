/*
 * Runs ReserveTask, ResolveTask and CancelTask on the test thread against the shared
 * SupportCenter. Recorder turns each callback into an entry in a queue. The run helper reads one
 * entry from that queue with a timeout, and a null means no callback came. Reservations left by
 * other tests stay in the shared center, so taking a reservation must skip the older ones first.
 */
package jp.co.telvezo.oru.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import jp.co.telvezo.HostRunner;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oru.webapi.Client;
import jp.co.telvezo.oru.webapi.OperatorEndPoint;
import jp.co.telvezo.oru.webapi.ReserveResult;
import jp.co.telvezo.oru.webapi.ServerConfig;
import supportcenter.SupportCenter;

/** ReserveTask, ResolveTask and CancelTask against the support-center stand-in. */
@RunWith(HostRunner.class)
public class WebApiTasksTest {

    /**
     * The server is localhost, which never goes through a proxy.
     */
    private static final ServerConfig SERVER = new ServerConfig("localhost", "orurcmf", "telvezo");
    /**
     * QUICK gives three tries 50 ms apart, so a failing task ends quickly.
     */
    private static final Config QUICK = new Config(3, 50, 0);
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty queue.
     */
    private final BlockingQueue<Object> mResults = new LinkedBlockingQueue<Object>();
    private SupportCenter mCenter;

    @Before
    public void setUp() throws Exception {
        mCenter = SupportCenter.shared();
    }

    /**
     * A success puts the result or endpoint object in the queue; every other outcome puts a short
     * string.
     */
    private class Recorder implements ReserveTask.ICallback, ResolveTask.ICallback {
        public void onSucceeded(ReserveResult result) { mResults.add(result); }
        public void onSucceeded(OperatorEndPoint endPoint) { mResults.add(endPoint); }
        public void onFailed() { mResults.add("failed"); }
        public void onAborted(ReserveResult result) { mResults.add("aborted"); }
        public void onAborted(OperatorEndPoint endPoint) { mResults.add("aborted"); }
        public void onRequiredProxyAuthetication() { mResults.add("proxy auth"); }
        public void onUnresolvedProxyHost() { mResults.add("proxy unresolved"); }
    }

    private Object run(Runnable task) throws InterruptedException {
        task.run();
        // The task has already finished by this point, so the poll waits only when the task handed
        // its callback to another thread. After 10 s it returns null.
        return mResults.poll(10, TimeUnit.SECONDS);
    }

    private ReserveResult reserve(ServerConfig server, ProxyProperties proxy) throws InterruptedException {
        Object result = run(new ReserveTask(server, QUICK, "04:device.subscriber", proxy, new Recorder()));
        // Any outcome other than a successful reservation becomes null here.
        return (result instanceof ReserveResult) ? (ReserveResult) result : null;
    }

    @Test
    public void reservationIsResolvedOnceTheOperatorTakesIt() throws Exception {
        ReserveResult reserved = reserve(SERVER, new ProxyProperties());
        assertNotNull(reserved);
        assertTrue(reserved.cookie.startsWith("session="));
        assertTrue(reserved.htmlContent.contains("<!-- DO NOT DELETE FOR ANDROID"));
        assertTrue(mCenter.hasReservation(reserved.receiptNumber));

        // Untaken: the task retries until its tries run out.
        assertEquals("failed", run(new ResolveTask(SERVER, QUICK, reserved.cookie, "u", new ProxyProperties(), new Recorder())));

        // Each take hands out the oldest waiting reservation, so the loop keeps taking until it
        // reaches this test's receipt.
        while (!mCenter.command("take").equals("took receipt " + reserved.receiptNumber)) {
            // older reservations of other tests are taken first
        }
        OperatorEndPoint endPoint = (OperatorEndPoint) run(
                new ResolveTask(SERVER, QUICK, reserved.cookie, "u", new ProxyProperties(), new Recorder()));
        // A resolved endpoint names the center's host and relay port and is marked to use the
        // relay.
        assertEquals(SupportCenter.HOST_NAME, endPoint.getAddress());
        assertEquals(mCenter.getRelayPort(), endPoint.getPortNumber());
        assertTrue(endPoint.getUsesRelay());
    }

    @Test
    public void resolveStopsAtOnceOnAnUnknownCookie() throws Exception {
        long start = System.currentTimeMillis();
        Config slow = new Config(5, 2000, 0);
        new ResolveTask(SERVER, slow, "session=unknown", "u", new ProxyProperties(), new Recorder()).run();
        assertEquals("failed", mResults.poll());
        // With 2000 ms between tries, finishing in under 2000 ms shows that an unknown cookie ends
        // the task without any retry wait.
        assertTrue(System.currentTimeMillis() - start < 2000);
    }

    @Test
    public void cancelForgetsTheReservationAndASecondCancelStillCounts() throws Exception {
        ReserveResult reserved = reserve(SERVER, new ProxyProperties());
        new CancelTask(SERVER, QUICK, "u", reserved.cookie, new ProxyProperties()).run();
        assertFalse(mCenter.hasReservation(reserved.receiptNumber));
        Client client = new Client(SERVER, "u", new ProxyProperties());
        // A second cancel of a reservation already cancelled still returns true.
        assertTrue(client.cancelOrFalse(client.createCancelRequest(reserved.cookie)));
    }

    @Test
    public void abortEndsInOnAborted() throws Exception {
        ResolveTask task = new ResolveTask(SERVER, new Config(0, 1000, 0), "session=unknown-but-slow", "u",
                new ProxyProperties(), new Recorder());
        task.pause();
        Thread thread = new Thread(task);
        thread.start();
        // The task was paused before it started, so the thread reaches an untimed WAITING state
        // while held by the pause; the abort comes only then.
        while (thread.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        task.abort();
        assertEquals("aborted", mResults.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void unreachableProxyIsReported() throws Exception {
        // localhost never goes through a proxy; this name does.
        ServerConfig viaProxy = new ServerConfig(SupportCenter.HOST_NAME, "orurcmf", "telvezo");
        // Port 0 asks for a free port; the socket is closed again, so no proxy listens on that
        // port.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        // This host name does go through the proxy, and a proxy that cannot be reached is reported
        // through onUnresolvedProxyHost.
        assertEquals("proxy unresolved", run(new ReserveTask(viaProxy, QUICK, "u", new ProxyProperties("localhost", port), new Recorder())));
    }
}
