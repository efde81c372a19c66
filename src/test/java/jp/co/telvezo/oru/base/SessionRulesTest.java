/*
 * Tests the connection and function status machines, the session stored through Preferences, and
 * the way BaseTask waits between tries. Each status machine reports its changes through a
 * callback, which records them in a list; the list is then compared with the expected sequence.
 * The task tests run Waiting on a real thread and check pause, resume and abort from the test
 * thread.
 */
package jp.co.telvezo.oru.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import jp.co.telvezo.HostRunner;
import jp.co.telvezo.oru.task.BaseTask;
import jp.co.telvezo.oru.task.Config;
import jp.co.telvezo.oru.util.Preferences;
import jp.co.telvezo.oru.webapi.OperatorEndPoint;

/** The connection and function status machines, the stored session, and the tasks' waiting. */
@RunWith(HostRunner.class)
public class SessionRulesTest {

    @Test
    public void connectionStatusTellsFirstConnectionFromReconnection() {
        final List<Integer> seen = new ArrayList<Integer>();
        // Only the new status is recorded; the previous status passed to the callback is ignored.
        ConnectionStatus status = new ConnectionStatus((previous, current) -> seen.add(current));
        assertTrue(status.notifyConnecting());
        // Connecting again while already connecting is no change, so it returns false and nothing
        // is recorded.
        assertFalse(status.notifyConnecting());
        assertTrue(status.notifyDisconnected());
        assertTrue(status.notifyConnecting());
        assertTrue(status.notifyConnected());
        assertTrue(status.notifyDisconnected());
        assertTrue(status.notifyConnecting());
        assertTrue(status.notifyDisconnected());
        assertTrue(status.notifyConnecting());
        // Until the first successful connect, a drop gives CONNECT_NG and the next try gives
        // CONNECT_MORE. After CONNECT_OK and DISCONNECTED, the same steps give RECONNECTING,
        // RECONNECT_NG and RECONNECT_MORE.
        assertEquals(Arrays.asList(ConnectionStatus.CONNECTING, ConnectionStatus.CONNECT_NG, ConnectionStatus.CONNECT_MORE,
                ConnectionStatus.CONNECT_OK, ConnectionStatus.DISCONNECTED, ConnectionStatus.RECONNECTING,
                ConnectionStatus.RECONNECT_NG, ConnectionStatus.RECONNECT_MORE), seen);
    }

    @Test
    public void oneExclusiveFunctionAtATimeWhileCommandsRunBeside() {
        final List<String> seen = new ArrayList<String>();
        FunctionStatus status = new FunctionStatus(new FunctionStatus.ICallback() {
            // A function change is recorded as the number, with "+cmd" added while a command runs.
            // An exclusive change is recorded as "previous>current".
            public void onFunctionStatusChanged(int s, boolean command) { seen.add(s + (command ? "+cmd" : "")); }
            public void onExclusiveStatusChanged(int previous, int current) { seen.add(previous + ">" + current); }
            public void onCommandStatusChanged(boolean previous, boolean current) { }
        });
        assertTrue(status.notifyRemoteControlStarted());
        // Desktop paint takes over as the exclusive function from remote control.
        assertTrue(status.notifyDesktopPaintStarted());
        // Remote control is no longer the active function, so finishing it changes nothing and
        // returns false.
        assertFalse(status.notifyRemoteControlFinished());
        // The command runs alongside the exclusive function, so later function reports carry
        // "+cmd".
        assertTrue(status.notifyCommandStarted());
        assertTrue(status.notifyDesktopPaintFinished());
        assertEquals(Arrays.asList("0", "1", "0>1", "2", "1>2", "2+cmd", "0+cmd", "2>0"), seen);
    }

    @Test
    public void theStoredSessionIsReadOnceAndABrokenOneIsDropped() {
        Context context = RuntimeEnvironment.getApplication();
        OperatorEndPoint ep = new OperatorEndPoint("relay.example", 9443, true, "s1");
        List<String> log = new LinkedList<String>(Arrays.asList("10:00:00 Connected", "", "10:01:00 Pen started"));
        assertTrue(Preferences.put(context, new SessionState(ep, FunctionStatus.DESKTOP_PAINT, true, log)));
        // pop returns the stored state and removes it, so the second pop finds nothing.
        SessionState read = Preferences.pop(context);
        assertEquals("relay.example", read.getEndPoint().getAddress());
        assertEquals(9443, read.getEndPoint().getPortNumber());
        assertEquals(FunctionStatus.DESKTOP_PAINT, read.getActiveFunction());
        assertEquals(Arrays.asList("10:00:00 Connected", "10:01:00 Pen started"), read.getOperationLog());
        assertNull(Preferences.pop(context));

        // A session whose endpoint has port 0 is stored, but pop returns null for it, so the
        // broken session is dropped.
        Preferences.put(context, new SessionState(new OperatorEndPoint("relay.example", 0, true, "s1")));
        assertNull(Preferences.pop(context));
    }

    /** A task that only waits, as the retrying tasks do between tries. */
    private static class Waiting extends BaseTask {
        /**
         * The field stays null until waitForAbort returns, which lets the test tell a thread that
         * is still waiting from a finished one. It is volatile because the task thread writes it
         * and the test thread reads it.
         */
        volatile Boolean aborted = null;
        Waiting(Config config) { super(config); }
        public void run() { aborted = waitForAbort(mConfig.getRetryIntervalMs()); }
        boolean continues(int tries) { return shouldContinueTask(tries); }
    }

    @Test
    public void aPausedTaskWaitsUntilResumedAndAnAbortEndsTheWait() throws Exception {
        Waiting task = new Waiting(new Config(0, 50, 0));
        assertTrue(task.continues(1000));
        task.pause();
        Thread thread = new Thread(task);
        thread.start();
        // The 200 ms sleep is well past the 50 ms interval, so a null result shows that the pause,
        // not the interval, holds the wait.
        Thread.sleep(200);
        assertNull(task.aborted);
        task.resume();
        thread.join(2000);
        assertFalse(task.aborted);

        Waiting long_ = new Waiting(new Config(2, 60000, 0));
        assertFalse(long_.continues(3));
        thread = new Thread(long_);
        thread.start();
        // The loop waits until the thread is inside its timed wait, so the abort cuts short a wait
        // that is really running.
        while (thread.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(5);
        }
        assertTrue(long_.abort());
        thread.join(2000);
        assertTrue(long_.aborted);
        // Once a task is aborted, pause refuses and returns false.
        assertFalse(long_.pause());

        // aborted while paused, before the wait began: no resume can come, so it must not wait
        Waiting early = new Waiting(new Config(0, 60000, 0));
        early.pause();
        early.abort();
        thread = new Thread(early);
        // A daemon thread cannot keep the JVM alive if the task did wrongly wait forever.
        thread.setDaemon(true);
        thread.start();
        thread.join(2000);
        assertTrue(early.aborted);
    }
}
