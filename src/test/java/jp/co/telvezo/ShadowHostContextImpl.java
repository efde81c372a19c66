/*
 * Makes service binding in the Robolectric context behave as on the target phone. An intent that
 * names neither a component nor a package is resolved through the package manager and pinned to
 * the package that answers it; if none answers, the bind fails with false. A bind made off the
 * main thread is posted to the main looper and returns true at once. Every bind and unbind is
 * passed to Host before the default shadow handles it.
 */
package jp.co.telvezo;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The app targets SDK 19, where a service may be bound by action alone (the remote support host
 * app's service is): the host resolves such an intent to the installed service's package, and the
 * binding fails when no installed app answers it. A service of the app's own is created by the
 * host when it is first bound, and a stopped one goes with its last binding.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowHostContextImpl extends ShadowContextImpl {

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // Only an action-only intent is resolved here; an explicit intent, or one that already
        // names a package, goes straight on.
        if (intent.getComponent() == null && intent.getPackage() == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
            if (info == null) {
                Log.w("ShadowHostContextImpl", "no service answers " + intent);
                return false;
            }
            // The package is set on a copy, so the caller's intent is left as it was.
            intent = new Intent(intent).setPackage(info.serviceInfo.packageName);
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The phone takes a binding on its main thread, where it creates the service.
            final Intent bound = intent;
            // The posted call runs this same method again, now on the main thread, so it falls
            // through to Host.binding; the true returned here comes before the bind has happened.
            new Handler(Looper.getMainLooper()).post(() -> bindService(bound, connection, flags));
            return true;
        }
        // Host hears of the binding before the default shadow connects it, and unbindService keeps
        // the same order.
        Host.binding(intent, connection);
        return super.bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        Host.unbinding(connection);
        super.unbindService(connection);
    }
}
