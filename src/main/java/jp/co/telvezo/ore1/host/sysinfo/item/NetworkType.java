/*
 * Finds the type of the current network connection and maps it to a display-string resource id.
 * get returns a ConnectivityManager TYPE_* value or one of two negative sentinels, and toResId
 * turns either kind into the matching IResId entry. The sentinels are negative so that they stay
 * apart from the TYPE_* constants, which are non-negative.
 */
package jp.co.telvezo.ore1.host.sysinfo.item;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 通信方式です。
 */
public class NetworkType {

    /** 接続が無い。 */
    public static final int NO_INFO = -1;
    /** 状態を読む権限が無い。 */
    public static final int NOT_PERMITTED = -2;

    /**
     * Resource ids for each network type name, for the two sentinel cases and for the fallback
     * string.
     */
    public interface IResId {
        int mobile();
        int wifi();
        int mobileMms();
        int mobileSupl();
        int mobileDun();
        int mobileHipri();
        int wimax();
        int bluetooth();
        int dummy();
        int ethernet();
        int unknown();
        int notPermitted();
        int noInfo();
    }

    /**
     * @return 今の接続の ConnectivityManager.TYPE_*、NO_INFO または NOT_PERMITTED。
     */
    @SuppressWarnings("deprecation")
    public static int get(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo needs the network-state permission. Without it, a
            // SecurityException is thrown, which maps to NOT_PERMITTED.
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A network that is present but not connected is reported as NO_INFO, the same as
            // having no network at all.
            return (info == null || !info.isConnected()) ? NO_INFO : info.getType();
        } catch (SecurityException e) {
            return NOT_PERMITTED;
        }
    }

    public static int toResId(IResId resId, int type) {
        // Any type not listed here, such as TYPE_VPN, falls through to unknown().
        switch (type) {
        case ConnectivityManager.TYPE_MOBILE: return resId.mobile();
        case ConnectivityManager.TYPE_WIFI: return resId.wifi();
        case ConnectivityManager.TYPE_MOBILE_MMS: return resId.mobileMms();
        case ConnectivityManager.TYPE_MOBILE_SUPL: return resId.mobileSupl();
        case ConnectivityManager.TYPE_MOBILE_DUN: return resId.mobileDun();
        case ConnectivityManager.TYPE_MOBILE_HIPRI: return resId.mobileHipri();
        case ConnectivityManager.TYPE_WIMAX: return resId.wimax();
        case ConnectivityManager.TYPE_BLUETOOTH: return resId.bluetooth();
        case ConnectivityManager.TYPE_DUMMY: return resId.dummy();
        case ConnectivityManager.TYPE_ETHERNET: return resId.ethernet();
        case NOT_PERMITTED: return resId.notPermitted();
        case NO_INFO: return resId.noInfo();
        default: return resId.unknown();
        }
    }
}
