/*
 * Shows a floating icon over other apps while a client has started it, and switches between a
 * normal icon and a paused icon. Clients drive it through the binder returned from onBind, whose
 * start, interrupt and stop calls change two flags and then call updateView to pick which view is
 * visible. onCreate builds the launch intent and both views from the subclass's factory methods. A
 * locale change rebuilds both views, and an orientation change only re-applies the current state.
 */
package jp.co.telvezo.orurcmf.service;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;

import java.util.Locale;

import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.orurcmf.widget.FloatingIconView;

public abstract class FloatingIconViewServiceBase extends Service {

    private final static String TAG = FloatingIconViewServiceBase.class.getSimpleName();

    /**
     * Seeded in onCreate and compared in onConfigurationChanged to tell a locale change from other
     * configuration changes.
     */
    private Locale mLastLocale = null;
    /**
     * Starts as portrait, so the first configuration change received in landscape counts as an
     * orientation change and refreshes the views.
     */
    private int mLastOrientation = Configuration.ORIENTATION_PORTRAIT;

    private boolean mStarted = false;
    /**
     * May be set while not started; the value is kept and decides which icon appears on the next
     * start.
     */
    private boolean mPaused = false;
    /**
     * Built once in onCreate and reused for every launch from the icon.
     */
    private Intent mPendingIntent = null;

    private FloatingIconView mViewNormal = null;
    private FloatingIconView mViewPaused = null;


    /**
     * Passed to both FloatingIconView instances as their callback; it relies on onCreate having
     * already built mPendingIntent.
     */
    private final Runnable mOnResumeTask = new Runnable() {
        @Override
        public void run() {
            // addFlags ORs bits in, so adding the same flag again on each run leaves the intent
            // unchanged.
            mPendingIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(mPendingIntent);
        }
    };


    private final IFloatingIconView.Stub mBinder = new IFloatingIconView.Stub() {

        // Returns false without touching the views if already started, so a repeated start is a
        // no-op.
        @Override
        public boolean start () throws android.os.RemoteException {

            Log.v(TAG, "start..");

            boolean result;
            if (mStarted) {
                result = false;
            }
            else {
                Log.v(TAG, "starting..");
                mStarted = true;
                updateView();
                result = true;
            }

            return result;
        }

        @Override
        public boolean interrupt(boolean interrupt) throws android.os.RemoteException {

            Log.v(TAG, "interrupt..");

            mPaused = interrupt;

            boolean result;
            if (mStarted) {
                updateView();
                result = true;
            }
            else {
                result = false;
            }

            return result;
        }

        @Override
        public boolean stop () throws android.os.RemoteException {

            Log.v(TAG, "stop..");

            boolean result = false;
            if (mStarted) {
                Log.v(TAG, "stopping..");
                mStarted = false;
                updateView();
                result = true;
            }

            return result;
        }
    };


    @Override
    public void onCreate() {

        Log.d(TAG, "onCreate(custom)");
        super.onCreate();

        mLastLocale = Locale.getDefault();
        mPendingIntent = createPendingIntent();
        // NEW_TASK is needed because startActivity is called from a Service context, which has no
        // task of its own.
        mPendingIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Both views exist from here on but stay hidden until start is called.
        setupView();
    }

    @Override
    public void onDestroy() {

        Log.d(TAG, "onDestroy");
        super.onDestroy();

        hideViewAll();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        Locale locale = Locale.getDefault();
        Resources res = getResources();
        Configuration config = res.getConfiguration();
        int orientation = config.orientation;

        // Rebuilding runs updateView itself, so the orientation branch is skipped on a locale
        // change.
        if (!locale.equals(mLastLocale)) {
            hideViewAll();
            setupView();
            updateView();
        }
        else if (mLastOrientation != orientation) {
            updateView();
        }

        // Both are recorded on every change so the next comparison is against the latest values.
        mLastOrientation = orientation;
        mLastLocale = locale;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    protected abstract Intent createPendingIntent();
    protected abstract FloatingIconView.Params createNormalFloatingIconViewParams();
    protected abstract FloatingIconView.Params createPausedFloatingIconViewParams();


    private FloatingIconView createFloatingIconView(FloatingIconView.Params params) {

        // Each view gets its own FloatingViewManager wrapping the same WindowManager.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        FloatingViewManager manager = new FloatingViewManager(wm);

        return new FloatingIconView(manager, this, mOnResumeTask, params);
    }

    private void setupView() {

        mViewNormal = createFloatingIconView(createNormalFloatingIconViewParams());
        mViewPaused = createFloatingIconView(createPausedFloatingIconViewParams());
    }

    /**
     * For example, started=true and paused=true hides the normal view and shows the paused one,
     * while started=false hides both whatever paused holds.
     */
    private void updateView() {

        if (!mStarted) {
            hideViewAll();
        }
        else if (mPaused) {
            hideView(mViewNormal);
            showView(mViewPaused);
        }
        else {
            hideView(mViewPaused);
            showView(mViewNormal);
        }
    }

    private void hideViewAll() {
        hideView(mViewNormal);
        hideView(mViewPaused);
    }

    /**
     * Null checks make showing or hiding a view that does not exist yet a no-op.
     */
    private void showView(FloatingIconView view) {
        if (view != null)
            view.show();
    }

    private void hideView(FloatingIconView view) {
        if (view != null)
            view.hide();
    }

}
