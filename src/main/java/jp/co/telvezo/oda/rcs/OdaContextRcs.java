/*
 * Treats this app as able to capture and inject through a session service when its manifest
 * declares a service whose class is a RemoteControlSessionServiceBase subclass. It reads the
 * declared services from the PackageManager and loads each class by name without initialising it.
 */
package jp.co.telvezo.oda.rcs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.oda.remote.service.RemoteControlSessionServiceBase;

/**
 * アプリ内の RemoteControlSessionServiceBase 派生サービスを通して画面取得と入力操作を行う手段です。
 */
public class OdaContextRcs implements IOdaContext {

    private final Context mContext;

    public OdaContextRcs(Context context) {
        mContext = context;
    }

    @Override
    public boolean isAvailable() {
        try {
            // GET_SERVICES is needed, or info.services is left unfilled.
            PackageInfo info = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), PackageManager.GET_SERVICES);
            if (info.services == null) {
                return false;
            }
            for (ServiceInfo service : info.services) {
                // Not initialized here: the session service loads its native library when it runs.
                Class<?> c = Class.forName(service.name, false, mContext.getClassLoader());
                // isAssignableFrom also matches the base class itself, as well as any subclass at
                // any depth.
                if (RemoteControlSessionServiceBase.class.isAssignableFrom(c)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            return false;
        }
        return false;
    }
}
