/*
 * Base class for tests that need a phone already in a session with the operator. Before each test,
 * the center is set to accept and its queue of leftover reservations is drained. The app is then
 * launched, the EULA is agreed to, and the test waits for ResolveActivity. Answers are cleared,
 * the center takes this phone's reservation, and the test waits for RemoteSupportActivity. The
 * helpers step the host while they read answers, and they find the notification and the windows
 * drawn over other apps. The host is shut down after each test.
 */
package jp.co.telvezo.orurcmf.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import jp.co.telvezo.Host;
import jp.co.telvezo.HostRunner;
import supportcenter.SupportCenter;

/** A phone connected to the operator: the session screen is shown. */
@RunWith(HostRunner.class)
public abstract class ConnectedSession {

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
        // Answers are cleared just before the take, so any answer a test reads comes from this
        // session.
        mCenter.answers().clear();
        assertTrue(mCenter.command("take").startsWith("took receipt"));
        assertTrue(mHost.waitForScreen(RemoteSupportActivity.class, 15000));
    }

    @After
    public void shutdown() {
        mHost.shutdown();
    }

    protected String nextAnswer() throws InterruptedException {
        String answer = null;
        long end = System.currentTimeMillis() + 10000;
        while (answer == null && System.currentTimeMillis() < end) {
            // The host is stepped between 20 ms polls so the app's main thread can move on and
            // send its answer. After 10 s the method returns null.
            mHost.step();
            answer = mCenter.answers().poll(20, TimeUnit.MILLISECONDS);
        }
        return answer;
    }

    /** The next answer that is not the desktop-sharing parameters sent when the session opens. */
    protected String answer() throws InterruptedException {
        String answer = nextAnswer();
        // Stops at null, so a timeout ends the skipping as well.
        while (answer != null && answer.startsWith("desktop")) {
            answer = nextAnswer();
        }
        return answer;
    }

    protected static Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the first posted notification, or null when there is none.
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    /** The windows over other apps (the activities' own windows left out). */
    protected static java.util.List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        java.util.List<View> windows = new java.util.ArrayList<View>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // Activity windows are told apart only by the simple class name DecorView; every other
            // view the window manager holds counts as an overlay.
            if (!view.getClass().getSimpleName().equals("DecorView")) {
                windows.add(view);
            }
        }
        return windows;
    }

    /** A window over other apps holding this view id, if shown. */
    protected static View overlay(int id) {
        for (View view : windows()) {
            if (view.findViewById(id) != null) {
                return view;
            }
        }
        return null;
    }

    /** A window over other apps that is an image of this drawable, if shown. */
    protected static View overlayImage(int drawableResId) {
        for (View view : windows()) {
            // Compares the resource id the drawable was created from, so only images made from
            // that resource match.
            if (view instanceof android.widget.ImageView && shadowOf(((android.widget.ImageView) view).getDrawable()).getCreatedFromResId() == drawableResId) {
                return view;
            }
        }
        return null;
    }
}
