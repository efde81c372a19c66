/*
 * Treats system-level access as usable only when this process, or its caller, holds both the
 * frame-buffer read and the event injection permissions.
 */
package jp.co.telvezo.oda.system;

import android.content.Context;
import android.content.pm.PackageManager;

import jp.co.telvezo.oda.IOdaContext;

/**
 * システム署名のパーミッションで画面取得と入力操作を行う手段です。
 */
public class OdaContextSystem implements IOdaContext {

    private static final String[] PERMISSIONS = {
            "android.permission.READ_FRAME_BUFFER",
            "android.permission.INJECT_EVENTS",
    };

    private final Context mContext;

    public OdaContextSystem(Context context) {
        mContext = context;
    }

    @Override
    public boolean isAvailable() {
        for (String permission : PERMISSIONS) {
            // Checking stops at the first permission that is not granted. Both must be granted for
            // the result to be true.
            if (mContext.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
