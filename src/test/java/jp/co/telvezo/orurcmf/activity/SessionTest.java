package jp.co.telvezo.orurcmf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import jp.co.telvezo.Host;
import jp.co.telvezo.HostRunner;
import jp.co.telvezo.orurcmf.R;
import supportcenter.SupportCenter;

/** A remote support session from the operator's take to its end. */
@RunWith(HostRunner.class)
public class SessionTest {

    protected Host mHost;
    protected SupportCenter mCenter;

    @Before
    public void connect() throws Exception {
        mCenter = SupportCenter.shared();
        mCenter.command("accept");
        while (!mCenter.command("take").equals("no reservation waiting")) {
            // reservations left by other tests
        }
        mHost = new Host().launch();
        assertTrue(mHost.waitFor(() -> mHost.describe().contains("(Agree)"), 10000));
        mHost.click("Agree");
        assertTrue(mHost.waitForScreen(ResolveActivity.class, 10000));
        mCenter.answers().clear();
        assertTrue(mCenter.command("take").startsWith("took receipt"));
        assertTrue(mHost.waitForScreen(RemoteSupportActivity.class, 15000));
    }

    protected String nextAnswer() throws InterruptedException {
        String answer = null;
        long end = System.currentTimeMillis() + 10000;
        while (answer == null && System.currentTimeMillis() < end) {
            mHost.step();
            answer = mCenter.answers().poll(20, TimeUnit.MILLISECONDS);
        }
        return answer;
    }

    protected static Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    /** A window over other apps holding this view id, if shown. */
    protected static View overlay(int id) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(id) != null && !view.getClass().getSimpleName().equals("DecorView")) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void theOperatorSeesTheDesktopAndTheNotificationCountsTime() throws Exception {
        assertTrue(mHost.describe().contains("Remote support is in progress."));
        String desktop = nextAnswer();
        assertTrue(desktop, desktop.startsWith("desktop encoding=UTF-8 wallpaper=" + R.drawable.wallpaper_black + "/hidden oda=OdaContextSystem"));
        assertTrue(desktop, desktop.contains(" 1=2 2=70 3=2 4=") && desktop.endsWith(" 6=1 8=5"));
        assertTrue(mHost.waitFor(() -> notification() != null
                && "Elapsed 0:00:01".equals(notification().extras.getString(Notification.EXTRA_TEXT)), 5000));
        assertEquals("Screen sharing", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theFloatingIconStandsForTheSessionInTheBackground() {
        mHost.background();
        assertTrue(mHost.waitFor(() -> overlay(R.id.floating_icon) != null, 3000));
        mHost.foreground();
        assertTrue(mHost.waitFor(() -> overlay(R.id.floating_icon) == null, 3000));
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
        assertEquals("bye", nextAnswerAfterDesktop());
    }

    private String nextAnswerAfterDesktop() throws InterruptedException {
        String answer = nextAnswer();
        return (answer != null && answer.startsWith("desktop")) ? nextAnswer() : answer;
    }

    @Test
    public void aLostConnectionEndsOnTheReconnectScreenAndYesConnectsAgain() {
        mCenter.command("drop");
        assertTrue(mHost.waitForScreen(ReconnectActivity.class, 15000));
        mCenter.command("accept");
        mHost.click("Yes");
        assertTrue(mHost.waitForScreen(RemoteSupportActivity.class, 15000));
        assertNotNull(notification());
    }
}
