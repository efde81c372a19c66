/*
 * Checks the overlays that operator requests draw over the screen during a session: paint strokes,
 * the pointer image, the moving cursor, and a floating view closed before it ever made its view.
 * Each request goes through mCenter and is followed by a fixed pause. The test then reads the
 * added windows: their WindowManager positions or their drawn pixels. The session, mHost and the
 * windows() and overlay lookups all come from ConnectedSession.
 */
package jp.co.telvezo.orurcmf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import jp.co.telvezo.android.view.floating.FloatingView;
import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.android.view.floating.FloatingViewParams;
import jp.co.telvezo.ore1.host.widget.PaintView;
import jp.co.telvezo.orurcmf.R;

/** The operator's pen, pointer and cursor over the screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlaysTest extends ConnectedSession {

    /**
     * The wait condition is never true, so waitFor serves only as a 200 ms pause that gives the
     * app time to act on the request before the caller looks at the windows.
     */
    private void send(String command) {
        mCenter.command(command);
        mHost.waitFor(() -> false, 200);
    }

    /**
     * Windows added through WindowManager carry WindowManager.LayoutParams, whose x and y are the
     * window's position on screen; the cast fails for any other view.
     */
    private static WindowManager.LayoutParams params(View overlay) {
        return (WindowManager.LayoutParams) overlay.getLayoutParams();
    }

    @Test
    public void strokesAppearInTheConfiguredColourWhereTheyWereSent() {
        send("paint start");
        send("paint press 20 200");
        send("paint move 150 200");
        send("paint release 150 200");
        View overlay = null;
        // The paint overlay is recognised by its shape, a group with a PaintView as its only
        // child; if several match, the last one listed wins.
        for (View view : windows()) {
            if (view instanceof android.view.ViewGroup && ((android.view.ViewGroup) view).getChildCount() == 1
                    && ((android.view.ViewGroup) view).getChildAt(0) instanceof PaintView) {
                overlay = view;
            }
        }
        assertTrue(overlay != null && overlay.getVisibility() == View.VISIBLE);
        // The overlay is drawn into a bitmap of its own size; with GraphicsMode NATIVE the canvas
        // really rasterises, so pixels can be read back.
        Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));
        // The stroke ran along y 200 from x 20 to x 150, so (80, 200) lies on it and must be red,
        // while (80, 260), 60 pixels below, must stay untouched.
        assertEquals(Color.RED, bitmap.getPixel(80, 200));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(80, 260));
        send("paint stop");
        // Stopping must remove the very window that was found, not just hide it.
        assertTrue(!windows().contains(overlay));
    }

    @Test
    public void thePointerStandsAtTheSentPositionInTheSentForm() {
        send("point start");
        // In point show the first number picks the form, 1 for point_good and 0 for point_normal,
        // and the next two give x and y.
        send("point show 1 40 60");
        View good = overlayImage(R.drawable.point_good);
        assertEquals(40, params(good).x);
        assertEquals(60, params(good).y);
        send("point show 0 45 65");
        // A second show with the other form replaces the image: the good form disappears and the
        // normal one stands at the new x of 45.
        assertTrue(overlayImage(R.drawable.point_good) == null);
        assertEquals(45, params(overlayImage(R.drawable.point_normal)).x);
        send("point stop");
        assertTrue(overlayImage(R.drawable.point_normal) == null);
    }

    @Test
    public void theCursorFollowsTheMovesAndFades() {
        send("cursor 30 40");
        View cursor = overlay(R.id.cursor);
        assertEquals(30, params(cursor).x);
        // The same cursor view is kept and moved: its layout params, read again through the
        // reference from the first move, carry the new position.
        send("cursor 90 120");
        assertEquals(90, params(cursor).x);
        assertEquals(120, params(cursor).y);
        // The fade is an alpha animation set, after a move, on the inner view with the cursor id.
        assertTrue(cursor.findViewById(R.id.cursor).getAnimation() instanceof AlphaAnimation);
        mCenter.command("bye");
        // Ending the session must also take the cursor window away; the 5 s limit allows for the
        // session's shutdown.
        assertTrue(mHost.waitFor(() -> overlay(R.id.cursor) == null, 5000));
    }

    @Test
    public void anOverlayClosedBeforeItsViewWasMadeClosesQuietly() {
        Context context = mHost.top();
        // A FloatingView built but never shown has no view yet; close() must still report true.
        FloatingView never = new FloatingView(context,
                new FloatingViewManager((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)),
                new Handler(Looper.getMainLooper())) {
            protected View createView(Context c) { return new View(c); }
            protected FloatingViewParams createViewParams() { return new FloatingViewParams(); }
        };
        assertTrue(never.close());
        // Running a step afterwards lets any work close() left on the main handler run inside this
        // test, where a failure would show.
        mHost.step();
    }
}
