/*
 * Reports whether the device runs API level ICE_CREAM_SANDWICH or newer, by comparing
 * Build.VERSION.SDK_INT.
 */
package jp.co.telvezo.android;

import android.os.Build;

/**
 * OS バージョンの判定です。
 */
public class OsVersion {

    public static boolean isIcsOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
