/*
 * Hides the shared resolver service's view while a resolve screen is in front and shows it again
 * on pause, unless the activity is finishing or the information, license or EULA flag says an app
 * screen covers it. The service reference and flags are static, so all subclasses share them.
 */
package jp.co.telvezo.orurcmf.activity;

import android.os.RemoteException;
import android.util.Log;

import jp.co.telvezo.oru.service.IResolverView;

public class ResolveBaseActivity extends BaseActivity {
    private static final String TAG = "ResolveActivity";
    protected static boolean mIsShowInformation = false;
    protected static boolean mIsShowLicense     = false;
    protected static boolean mIsShowEula = false;
    protected static IResolverView mService = null;
    
    public void onPause() {
        super.onPause();
        
        if(!mIsShowInformation  && !mIsShowLicense && !mIsShowEula) {
            if (!isFinishing()) {
                show();
            }
        }
    }
    
    public void onResume() {
        super.onResume();
        hide();
    }

    protected void show() {
        if (mService != null) {
            try {
                mService.show();
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
    }
    
    /**
     * Returns true whenever a service exists, even if the remote call failed; false means no
     * service has connected yet.
     */
    protected boolean hide() {
        boolean result = false;
        if (mService != null) {
            try {
                mService.hide();
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
            result = true;
        }
        return result;
    }    
}
