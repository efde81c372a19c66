/*
 * Follows a connected session on the phone: what the operator receives first, the ongoing
 * notification and its elapsed time, and the floating icon while the app is in the background. It
 * also covers the information screens and the three ways a session ends: the operator's bye, the
 * user's abort and a lost connection. Every test starts from the connection ConnectedSession sets
 * up and reads screens as text through mHost.describe().
 */
package jp.co.telvezo.orurcmf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;

import jp.co.telvezo.orurcmf.R;

/** A remote support session from the operator's take to its end. */
public class SessionTest extends ConnectedSession {

    @Test
    public void theOperatorSeesTheDesktopAndTheNotificationCountsTime() throws Exception {
        assertTrue(mHost.describe().contains("Remote support is in progress."));
        // The first answer describes the desktop; only its opening fields (encoding, wallpaper
        // resource id marked hidden, oda context) and a few numbered entries are fixed here, entry
        // 4 being left open.
        String desktop = nextAnswer();
        assertTrue(desktop, desktop.startsWith("desktop encoding=UTF-8 wallpaper=" + R.drawable.wallpaper_black + "/hidden oda=OdaContextSystem"));
        assertTrue(desktop, desktop.contains(" 1=2 2=70 3=2 4=") && desktop.endsWith(" 6=1 8=5"));
        // The pattern accepts 1 to 9 elapsed seconds but not 0, so it only matches once the clock
        // has ticked at least once; 5 s leaves room for that.
        assertTrue(mHost.waitFor(() -> notification() != null
                && String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT)).matches("Elapsed 0:00:0[1-9]"), 5000));
        assertEquals("Screen sharing", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theFloatingIconStandsForTheSessionInTheBackground() {
        mHost.background();
        assertTrue(mHost.waitFor(() -> overlay(R.id.floating_icon) != null, 3000));
        mHost.foreground();
        assertTrue(mHost.waitFor(() -> overlay(R.id.floating_icon) == null, 3000));

        // the session ends while in the background: the icon goes with it
        mHost.background();
        assertTrue(mHost.waitFor(() -> overlay(R.id.floating_icon) != null, 3000));
        // The bye arrives while the app is in the background; the thank-you screen must still come
        // and the icon must leave with the session.
        mCenter.command("bye");
        assertTrue(mHost.waitForScreen(ThankyouActivity.class, 10000));
        assertTrue(mHost.waitFor(() -> overlay(R.id.floating_icon) == null, 3000));
    }

    @Test
    public void theInformationScreensKeepTheLog() {
        shadowOf(mHost.top()).clickMenuItem(R.id.menu_information);
        mHost.step();
        assertTrue(mHost.top() instanceof RemoteSupportInformationActivity);
        mHost.top().finish();
        mHost.step();
        mCenter.command("bye");
        assertTrue(mHost.waitForScreen(ThankyouActivity.class, 10000));
        // The " Connected" log line, written before the information screen was opened, must
        // survive the visit and show on the thank-you screen.
        assertTrue(mHost.describe().contains(" Connected"));
    }

    @Test
    public void theOperatorsByeEndsOnTheThankYouScreenWithTheLog() {
        mCenter.command("bye");
        assertTrue(mHost.waitForScreen(ThankyouActivity.class, 10000));
        String screen = mHost.describe();
        assertTrue(screen, screen.contains("Remote support finished.") && screen.contains(" Connected"));
    }

    @Test
    public void abortingAsksThenEndsTheSession() throws Exception {
        mHost.click("Abort");
        mHost.click("Yes");
        assertTrue(mHost.waitForScreen(ThankyouActivity.class, 10000));
        // Confirming the abort makes the phone send BYE, which reaches the center's answers as
        // "bye".
        assertEquals("bye", answer());
    }

    @Test
    public void aLostConnectionEndsOnTheReconnectScreenAndYesConnectsAgain() {
        // drop closes the phone's connection and makes the relay refuse the session until accept,
        // so the phone cannot reconnect on its own and lands on the reconnect screen.
        mCenter.command("drop");
        assertTrue(mHost.waitForScreen(ReconnectActivity.class, 15000));
        // accept is sent before Yes so that the new connection is let in.
        mCenter.command("accept");
        mHost.click("Yes");
        assertTrue(mHost.waitForScreen(RemoteSupportActivity.class, 15000));
        // A notification again shows that the session is running once more.
        assertNotNull(notification());
    }
}
