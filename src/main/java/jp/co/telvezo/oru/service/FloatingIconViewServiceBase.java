/*
 * Keeps one of two floating icon views on screen according to start, interrupt and stop calls that
 * arrive through the IFloatingIconView binder returned from onBind. Subclasses supply the intent
 * to launch and the parameters for the normal and the paused icon. onCreate builds both views, and
 * each binder call first changes mStarted or mPaused and then calls updateView, which hides or
 * shows the views to match those two flags. A change of default locale rebuilds both views and
 * applies the current flags to them again.
 */
package jp.co.telvezo.oru.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.WindowManager;

import java.util.Locale;

import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.orurcmf.widget.FloatingIconView;

public abstract class FloatingIconViewServiceBase extends Service {
    private static final String TAG = FloatingIconViewServiceBase.class.getSimpleName();

    /**
     * Locale seen at creation or at the last configuration change; it is compared with the new
     * default to decide whether the views must be rebuilt.
     */
    private Locale mLastLocale = null;
    private boolean mStarted = false;
    /**
     * Set by interrupt even while not started, so a later start shows the paused icon straight
     * away.
     */
    private boolean mPaused = false;
    private Intent mPendingIntent = null;

    private FloatingIconView mViewNormal = null;
    private FloatingIconView mViewPaused = null;

    /**
     * Passed to every view that createFloatingIconView builds; when run it launches the intent
     * prepared in onCreate.
     */
    private final Runnable mOnResumeTask = new Runnable() {

        @Override
        public void run() {
            startActivity(mPendingIntent);
        }

    };

    @Override
    public void onCreate() {
        android.util.Log.d(TAG, "onCreate");
        super.onCreate();
        mLastLocale = Locale.getDefault();
        mPendingIntent = createPendingIntent();
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a Service
        // context, which has no task of its own.
        mPendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        setupView();
    }

    @Override
    public void onDestroy() {
        android.util.Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Hides both views so neither stays on screen once the service ends.
        hideViewAll();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        android.util.Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        final Locale locale = Locale.getDefault();
        // Only a locale change rebuilds the views; other configuration changes leave them as they
        // are.
        if (!locale.equals(mLastLocale)) {
            // The old views are hidden before setupView replaces the references, because
            // afterwards nothing could reach them to hide them.
            hideViewAll();
            setupView();
            // Applies mStarted and mPaused to the new views, so a started service shows the right
            // icon again.
            updateView();
        }
        mLastLocale = locale;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IFloatingIconView.Stub mBinder = new IFloatingIconView.Stub() {

        @Override
        public boolean start() throws RemoteException {
            android.util.Log.v(TAG, "start..");
            boolean ret;
            // A repeated start returns false and leaves the views alone; only the first start
            // after a stop shows an icon.
            if (mStarted) {
                ret = false;
            } else {
                android.util.Log.v(TAG, "starting..");
                mStarted = true;
                updateView();
                ret = true;
            }
            return ret;
        }

        @Override
        public boolean interrupt(boolean paused) throws RemoteException {
            android.util.Log.v(TAG, "interrupt..");
            boolean ret;
            // The flag is stored even when not started, and the call then returns false.
            mPaused = paused;
            if (mStarted) {
                updateView();
                ret = true;
            } else {
                ret = false;
            }
            return ret;
        }

        @Override
        public boolean stop() throws RemoteException {
            android.util.Log.v(TAG, "stop..");
            boolean ret = false;
            // A stop while not started returns false and changes nothing.
            if (mStarted) {
                android.util.Log.v(TAG, "stopping..");
                mStarted = false;
                updateView();
                ret = true;
            }
            return ret;
        }

    };

    protected abstract Intent createPendingIntent();

    protected abstract FloatingIconView.Params createNormalFloatingIconViewParams();

    protected abstract FloatingIconView.Params createPausedFloatingIconViewParams();

    /**
     * Each view gets its own FloatingViewManager over the window manager, together with this
     * service as context and the shared resume task.
     */
    private FloatingIconView createFloatingIconView(FloatingIconView.Params params) {
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final FloatingViewManager manager = new FloatingViewManager(wm);
        return new FloatingIconView(manager, this, mOnResumeTask, params);
    }

    private void setupView() {
        mViewNormal = createFloatingIconView(createNormalFloatingIconViewParams());
        mViewPaused = createFloatingIconView(createPausedFloatingIconViewParams());
    }

    /**
     * Example: after start and then interrupt(true), both flags are true, so the normal view is
     * hidden and the paused view shown; interrupt(false) swaps them back; stop hides both,
     * whatever mPaused holds.
     */
    private void updateView() {
        if (!mStarted) {
            hideViewAll();
        } else {
            if (mPaused) {
                hideView(mViewNormal);
                showView(mViewPaused);
            } else {
                hideView(mViewPaused);
                showView(mViewNormal);
            }
        }
    }

    private void hideViewAll() {
        hideView(mViewNormal);
        hideView(mViewPaused);
    }

    private void showView(FloatingIconView view) {
        if (view != null) {
            view.show();
        }
    }

    private void hideView(FloatingIconView view) {
        if (view != null) {
            view.hide();
        }
    }

}
