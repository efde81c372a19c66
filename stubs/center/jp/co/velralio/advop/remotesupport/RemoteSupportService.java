package jp.co.velralio.advop.remotesupport;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN for the remote support host app's service (another app on the phone), bound by the
 * action IRemoteSupportService's class name. It tells its callbacks whether remote support may be
 * used, keeps the support state the app sets, and runs the commands it permits.
 */
public class RemoteSupportService extends Service {

    private final RemoteCallbackList<IRemoteSupportServiceCallback> mCallbacks =
            new RemoteCallbackList<IRemoteSupportServiceCallback>();
    private final Set<String> mPermittedCommands = new HashSet<String>();
    private boolean mAvailable = true;
    private String mReason = "";
    private int mSupportState = -1;

    /** Makes remote support available or not, and tells every registered callback. */
    public void setAvailability(boolean available, String reason) {
        mAvailable = available;
        mReason = reason;
        notifyAvailability();
    }

    /** Lets executeCommand run commands whose first word is this program. */
    public void permitCommand(String program) {
        mPermittedCommands.add(program);
    }

    public int getSupportState() {
        return mSupportState;
    }

    private void notifyAvailability() {
        final int n = mCallbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                mCallbacks.getBroadcastItem(i).notifyRemoteServiceAvailability(mAvailable, mReason);
            } catch (RemoteException e) {
                // the caller went away
            }
        }
        mCallbacks.finishBroadcast();
    }

    private final IRemoteSupportService.Stub mBinder = new IRemoteSupportService.Stub() {
        @Override
        public void registerCallback(IRemoteSupportServiceCallback callback) {
            mCallbacks.register(callback);
        }

        @Override
        public void unregisterCallback(IRemoteSupportServiceCallback callback) {
            mCallbacks.unregister(callback);
        }

        @Override
        public void getRemoteServiceAvailability() {
            notifyAvailability();
        }

        @Override
        public void setSupportState(int state) {
            mSupportState = state;
        }

        @Override
        public boolean executeCommand(String command) {
            String[] words = command.trim().split("\\s+");
            if (!mPermittedCommands.contains(words[0])) {
                return false;
            }
            try {
                new ProcessBuilder(words).inheritIO().start();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
