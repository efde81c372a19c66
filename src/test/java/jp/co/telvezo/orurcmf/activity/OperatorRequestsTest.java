/*
 * Drives the operator's requests through the SupportCenter commands and checks three things: the
 * phone's dialogs, the answers it sends back, its notification titles, and the operation log. That
 * log shows on the thank-you screen after the operator says bye. Each test starts from the
 * connected session that ConnectedSession sets up.
 */
package jp.co.telvezo.orurcmf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import jp.co.telvezo.Host;
import jp.co.telvezo.oru.util.Preferences;
import jp.co.telvezo.oru.util.SuspendableDialog;
import jp.co.telvezo.orurcmf.R;

/** The operator's requests during a session, and the phone's answers. */
public class OperatorRequestsTest extends ConnectedSession {

    /** The operation log that the thank-you screen lists once the operator says bye. */
    private String log() {
        // After bye, the thank-you screen's description holds the operation log, so the log can
        // only be read at the end of a test.
        mCenter.command("bye");
        assertTrue(mHost.waitForScreen(ThankyouActivity.class, 10000));
        return mHost.describe();
    }

    @Test
    public void remoteControlIsAskedForAndAnswered() throws Exception {
        mCenter.command("rc confirm");
        assertTrue(mHost.waitFor(() -> mHost.describe().contains("The operator asks to control this device. Allow?"), 3000));
        // the box asks to confirm next time: checked, Yes accepts this once
        assertTrue(((CheckBox) Host.dialog().findViewById(R.id.confirmNextTimeCheckBox)).isChecked());
        mHost.click("Yes");
        // Accepting with the box checked answers permission 1, and the notification title then
        // becomes Remote control.
        assertEquals("rc permission 1", answer());
        assertTrue(mHost.waitFor(() -> "Remote control".equals(notification().extras.getString(Notification.EXTRA_TITLE)), 3000));
        mCenter.command("rc finish");
        assertTrue(mHost.waitFor(() -> "Screen sharing".equals(notification().extras.getString(Notification.EXTRA_TITLE)), 3000));

        // unchecked, Yes accepts for good: the next request is not asked
        mCenter.command("rc confirm");
        assertTrue(mHost.waitFor(() -> Host.dialog() != null, 3000));
        ((CheckBox) Host.dialog().findViewById(R.id.confirmNextTimeCheckBox)).performClick();
        mHost.click("Yes");
        assertEquals("rc permission 2", answer());
        mCenter.command("rc finish");
        mCenter.command("rc confirm");
        assertEquals("rc permission 2", answer());
    }

    @Test
    public void remoteControlCanBeDeclinedOrWithdrawn() throws Exception {
        mCenter.command("rc confirm permanent");
        assertTrue(mHost.waitFor(() -> Host.dialog() != null, 3000));
        // With "permanent", the box starts unchecked.
        assertFalse(((CheckBox) Host.dialog().findViewById(R.id.confirmNextTimeCheckBox)).isChecked());
        mHost.click("No");
        assertEquals("rc permission 0", answer());

        mCenter.command("rc confirm");
        assertTrue(mHost.waitFor(() -> Host.dialog() != null, 3000));
        // Withdrawing the request closes the dialog, and both the decline and the cancellation
        // appear in the log.
        mCenter.command("rc withdraw");
        assertTrue(mHost.waitFor(() -> Host.dialog() == null, 3000));
        String log = log();
        assertTrue(log, log.contains(" Remote control declined") && log.contains(" Remote control request canceled"));
    }

    @Test
    public void aDismissedPermissionDialogDoesNotComeBackOnResume() {
        // Dismissing before pause and resume must leave no dialog showing.
        SuspendableDialog dialog = new SuspendableDialog(new Dialog(mHost.top()));
        dialog.show(false);
        dialog.dismiss();
        dialog.pause();
        dialog.resume();
        assertNull(Host.dialog());
    }

    @Test
    public void rebootIsAskedForAndDoneOnlyWhenAllowed() throws Exception {
        PowerManager pm = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        mCenter.command("reboot");
        assertTrue(mHost.waitFor(() -> mHost.describe().contains("The operator asks to reboot this device. Allow?"), 3000));
        mHost.click("No");
        assertEquals("reboot declined", answer());
        // Declining leaves no reboot recorded; accepting records exactly one.
        assertTrue(shadowOf(pm).getRebootReasons().isEmpty());
        mCenter.command("reboot");
        assertTrue(mHost.waitFor(() -> Host.dialog() != null, 3000));
        mHost.click("Yes");
        assertEquals("reboot accepted", answer());
        assertEquals(1, shadowOf(pm).getRebootReasons().size());
    }

    @Test
    public void anInterruptWaitsForResumeThenConnectsAgainWithTheFunctionAndTheLog() throws Exception {
        mCenter.command("rc");
        // A plain rc command is answered with permission 1 and does not need the dialog shown by
        // "rc confirm".
        assertEquals("rc permission 1", answer());
        mCenter.command("interrupt");
        assertTrue(mHost.waitFor(() -> mHost.describe().contains("Tap Resume to continue."), 10000));
        mHost.click("Resume");
        // After Resume, the phone connects again, restores the remote control notification, and
        // keeps the log from before the interrupt.
        assertTrue(mHost.waitFor(() -> mHost.describe().contains("Remote support is in progress."), 15000));
        assertTrue(mHost.waitFor(() -> notification() != null
                && "Remote control".equals(notification().extras.getString(Notification.EXTRA_TITLE)), 5000));
        mCenter.command("rc finish");
        assertTrue(mHost.waitFor(() -> "Screen sharing".equals(notification().extras.getString(Notification.EXTRA_TITLE)), 3000));
        String log = log();
        assertTrue(log, log.contains(" Interrupted") && log.contains(" Remote control finished"));
    }

    @Test
    public void abortingWhileInterruptedEndsTheStoredSession() {
        mCenter.command("interrupt");
        assertTrue(mHost.waitFor(() -> mHost.describe().contains("Tap Resume to continue."), 10000));
        mHost.click("Abort");
        // Abort is confirmed with Yes. The log on the thank-you screen still shows the connection
        // and the interrupt, while the stored session is gone.
        mHost.click("Yes");
        assertTrue(mHost.waitForScreen(ThankyouActivity.class, 10000));
        String screen = mHost.describe();
        assertTrue(screen, screen.contains(" Connected") && screen.contains(" Interrupted"));
        assertNull(Preferences.pop(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void theOperatorsStopEndsTheSession() {
        mCenter.command("stop");
        assertTrue(mHost.waitForScreen(ThankyouActivity.class, 10000));
    }

    @Test
    public void clipboardUrlShortcutAndCommandsReachThePhone() throws Exception {
        mCenter.command("clipboard hello operator");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(mHost.waitFor(() -> clipboard.getPrimaryClip() != null
                && "hello operator".contentEquals(clipboard.getPrimaryClip().getItemAt(0).getText()), 3000));

        mCenter.command("url https://example.com/help");
        assertEquals("url opened https://example.com/help", answer());
        // mHost.external holds the intents sent outside the app; the latest one must be a VIEW
        // intent for the URL.
        Intent view = mHost.external.get(mHost.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());

        mCenter.command("shortcut home");
        assertEquals("shortcut executed home", answer());

        mCenter.command("command true");
        // A command is refused until permitCommand allows it; after that it starts and the
        // notification title changes.
        assertEquals("command not permitted true", answer());
        mHost.remoteSupport.permitCommand("true");
        mCenter.command("command true");
        assertEquals("command started true", answer());
        assertTrue(mHost.waitFor(() -> "Running a command".equals(notification().extras.getString(Notification.EXTRA_TITLE)), 3000));
        mCenter.command("command_finished");
        assertEquals("Command finished", answer());
        String log = log();
        assertTrue(log, log.contains(" URL received https://example.com/help") && log.contains(" Shortcut executed home")
                && log.contains(" Command not permitted true") && log.contains(" Command started true"));
    }

    @Test
    public void escalationMovesTheSessionToTheNextOperator() throws Exception {
        mCenter.command("escalate");
        String receipt = answer();
        assertTrue(receipt, receipt.startsWith("escalation receipt "));
        // The take must return the same receipt the phone reported.
        assertEquals("took receipt " + receipt.substring("escalation receipt ".length()), mCenter.command("take"));
        // The old connection sends bye, and then the new one sends its desktop parameters; the
        // screen stays on RemoteSupportActivity with no dialog.
        assertEquals("bye", nextAnswer()); // the first connection closes
        String desktop = nextAnswer();
        assertTrue(desktop, desktop != null && desktop.startsWith("desktop"));
        assertTrue(mHost.top() instanceof RemoteSupportActivity);
        assertNull(Host.dialog());

        // the replaced connection ends nothing: a later drop still leads to the reconnect screen
        mCenter.command("url https://example.com/next");
        assertEquals("url opened https://example.com/next", answer());
        mCenter.command("drop");
        // A drop on the new connection still leads to ReconnectActivity, and clicking No then Yes
        // reaches the thank-you screen with the later URL in the log.
        assertTrue(mHost.waitForScreen(ReconnectActivity.class, 15000));
        mHost.click("No");
        mHost.click("Yes");
        assertTrue(mHost.waitForScreen(ThankyouActivity.class, 5000));
        assertTrue(mHost.describe().contains(" URL received https://example.com/next"));
    }

    @Test
    public void anEndingSessionCancelsTheWaitingEscalation() throws Exception {
        mCenter.command("escalate");
        String receipt = answer().substring("escalation receipt ".length());
        mCenter.command("bye");
        assertTrue(mHost.waitForScreen(ThankyouActivity.class, 10000));
        // Ending the session removes the waiting escalation's reservation within 5 s.
        assertTrue(mHost.waitFor(() -> !mCenter.hasReservation(receipt), 5000));
    }
}
