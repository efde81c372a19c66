/*
 * Wraps the binding to one service, named either by a class or by package and class names, and
 * tracks its state in three fields and a binder guarded by one lock. Public bind and start calls
 * go through bindServiceImpl, and unbind and stop calls go through unbindServiceImpl. The
 * ServiceConnection callbacks update the same state and wake threads blocked in
 * waitForServiceStarted. A typical sequence is bindService or startService, then
 * waitForServiceStarted on a worker thread, then getService, and finally unbindService or
 * stopService.
 */
package jp.co.telvezo.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class ServiceClient {

    /**
     * Both methods are invoked from inside the connection callbacks while mServiceLock is held, so
     * other threads calling into this client wait until they return.
     */
    public interface ICallback {
        void onServiceConnected(IBinder service);
        void onServiceDisconnected();
    }

    private static final String TAG = "ServiceClient";

    private final Context mContext;
    private final ICallback mCallback;
    private final Intent mServiceIntent;
    /**
     * Guards mService and the three flags, and is also the monitor that waitForServiceStarted
     * waits on and the other methods notify.
     */
    private final Object mServiceLock = new Object();
    /**
     * The binder from the last onServiceConnected; it is null before the first connection and
     * after a disconnect or an unbind.
     */
    private IBinder mService = null;
    /**
     * Records which public call made the pending bind, so that onServiceConnected knows whether to
     * also start the service.
     */
    private boolean mStartServiceAfterBinded = false;
    /**
     * True from a successful Context.bindService call until the connection arrives, drops, or is
     * unbound.
     */
    private boolean mStartingService = false;
    /**
     * Stays true after a dropped connection until the next successful bind or an unbind.
     */
    private boolean mServiceDisconnected = false;

    /**
     * No callback is attached through this constructor.
     */
    public ServiceClient(Context context, String packageName, String serviceClassName) {
        this(context, null, packageName, serviceClassName);
    }

    public ServiceClient(Context context, Class<?> serviceClass) {
        this(context, serviceClass, null);
    }

    public ServiceClient(Context context, Class<?> serviceClass, ICallback callback) {
        if (context == null) {
            throw new NullPointerException("context must be not null.");
        }
        if (serviceClass == null) {
            throw new NullPointerException("serviceClass must be not null.");
        }

        mContext = context;
        // Intent(Context, Class) targets the class inside the context's own package.
        mServiceIntent = new Intent(mContext, serviceClass);
        mCallback = callback;
    }

    public ServiceClient(Context context, ICallback callback, String packageName, String serviceClassName) {
        if (context == null) {
            throw new NullPointerException("context must be not null.");
        }
        if (packageName == null) {
            throw new NullPointerException("packageName must be not null.");
        }
        if (serviceClassName == null) {
            throw new NullPointerException("serviceClassName must be not null.");
        }

        mContext = context;
        mServiceIntent = new Intent();
        // An explicit component; whether the package exists is only found out when binding.
        mServiceIntent.setClassName(packageName, serviceClassName);
        mCallback = callback;
    }

    public Intent getServiceIntent() {
        return mServiceIntent;
    }

    /**
     * Reads the field without taking the lock and may return null.
     */
    public IBinder getService() {
        return mService;
    }

    public boolean bindService() {
        return bindServiceImpl(false);
    }

    /**
     * Binds, and on connection also calls Context.startService, so the service stays started after
     * an unbind until it is stopped.
     */
    public boolean startService() {
        return bindServiceImpl(true);
    }

    public boolean unbindService() {
        return unbindServiceImpl(false);
    }

    /**
     * Unbinds first, then asks the system to stop the service.
     */
    public boolean stopService() {
        return unbindServiceImpl(true);
    }

    /**
     * Blocks until the connection callback runs. Returns false at once when no bind is pending,
     * and also when a disconnect or an unbind ends the wait. Connection callbacks arrive on the
     * main thread, so calling this there while waiting would block them.
     */
    public boolean waitForServiceStarted() {
        synchronized (mServiceLock) {
            if (mService == null) {
                if (!mStartingService) {
                    return false;
                }

                try {
                    // The loop rechecks the flag, because notifyAll and spurious wakeups can end a
                    // wait before the bind has been settled.
                    while (mStartingService) {
                        mServiceLock.wait();
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "wait() failed.", e);
                    // Restores the interrupt status so that the caller can still see it.
                    Thread.currentThread().interrupt();
                    return false;
                }

                // The pending flag is also cleared by a disconnect or an unbind, and those leave
                // mService null.
                if (mService == null) {
                    return false;
                }
            }
            return true;
        }
    }

    public boolean isServiceConnected() {
        synchronized (mServiceLock) {
            return (mService != null);
        }
    }

    public boolean isServiceDisconnected() {
        synchronized (mServiceLock) {
            return mServiceDisconnected;
        }
    }

    private boolean bindServiceImpl(boolean startServiceAfterBinded) {
        synchronized (mServiceLock) {
            // A second request during a pending bind is refused. For example, bindService followed
            // by startService before the connection arrives returns false, and the service is then
            // only bound.
            if (mStartingService) {
                return false;
            }
            // Already connected: a second bind would bring no new connection, so start it here.
            if (mService != null) {
                if (startServiceAfterBinded) {
                    mContext.startService(mServiceIntent);
                }
                return true;
            }

            mStartServiceAfterBinded = startServiceAfterBinded;
            // On failure the pending flag stays false, so waitForServiceStarted returns false at
            // once.
            if (mContext.bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE) == false) {
                return false;
            }
            Log.d(TAG, "bindService...");

            mStartingService = true;
            // Clears a disconnect left over from an earlier binding.
            mServiceDisconnected = false;
            return true;
        }
    }

    private boolean unbindServiceImpl(boolean stopServiceAfterUnbinded) {
        synchronized (mServiceLock) {
            // A binding is held while connected, while a bind is pending, and after the service
            // dropped the connection; otherwise there is nothing to unbind.
            if (mService == null && !mStartingService && !mServiceDisconnected) {
                return false;
            }

            // Uses the same ServiceConnection instance that was passed to bindService.
            mContext.unbindService(mServiceConnection);
            if (stopServiceAfterUnbinded) {
                mContext.stopService(mServiceIntent);
            }
            mService = null;
            mStartingService = false;
            mServiceDisconnected = false;
            // Waiters wake up, find no binder and no pending bind, and return false.
            mServiceLock.notifyAll();
            return true;
        }
    }

    /**
     * A single instance serves every bind. Its callbacks take mServiceLock, so they cannot run
     * between the steps of bindServiceImpl or unbindServiceImpl.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (mServiceLock) {
                // Performs the start that startService deferred until the connection existed.
                if (mStartServiceAfterBinded) {
                    mContext.startService(mServiceIntent);
                }

                // The binder is set before notifyAll, so woken waiters see it and return true.
                mService = service;
                mStartingService = false;
                if (mCallback != null) {
                    mCallback.onServiceConnected(service);
                }
                // Wakes every waiter in waitForServiceStarted().
                mServiceLock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mServiceLock) {
                // The binding itself is still held here, which is why unbindServiceImpl accepts
                // the disconnected state.
                mService = null;
                mStartingService = false;
                mServiceDisconnected = true;
                if (mCallback != null) {
                    mCallback.onServiceDisconnected();
                }
                mServiceLock.notifyAll();
            }
        }
    };

}
