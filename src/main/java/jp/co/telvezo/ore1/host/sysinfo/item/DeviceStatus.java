/*
 * Gives device-state items: whether an su binary exists on PATH, the Wi-Fi MAC address, and
 * battery status and voltage. Battery values come from the sticky ACTION_BATTERY_CHANGED
 * broadcast, read again on every call, so each value is current when it is collected. Every item
 * turns missing data into an empty string or the "unknown" resource instead of throwing.
 */
package jp.co.telvezo.ore1.host.sysinfo.item;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import java.io.File;

import jp.co.telvezo.ore1.host.sysinfo.ResourcedKey;

/**
 * 端末状態の項目です。
 */
public class DeviceStatus {

    /**
     * Resource ids for headings, keys and value strings. The su and battery-status items pick a
     * value string from these instead of showing raw data.
     */
    public interface IResId {
        int key();
        int suExistence();
        int suExists();
        int suNotExists();
        int wifiMacAddress();
        int batteryStatus();
        int batteryVoltage();
        int batteryStatusCharging();
        int batteryStatusDischarging();
        int batteryStatusNotCharging();
        int batteryStatusFull();
        int batteryStatusUnknown();
    }

    /** PATH のいずれかのディレクトリに su があるか。 */
    public static class SuExistence extends ResourcedKey {
        private final IResId mResId;

        public SuExistence(Context context, IResId resId) {
            super(context, resId.suExistence());
            mResId = resId;
        }

        public static boolean exists() {
            String path = System.getenv("PATH");
            if (path != null) {
                // Empty segments from repeated or trailing colons are skipped, so
                // "/sbin::/system/bin" checks only /sbin/su and /system/bin/su.
                for (String dir : path.split(":")) {
                    if (!dir.isEmpty() && new File(dir, "su").exists()) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public String getValue() {
            return mContext.getString(exists() ? mResId.suExists() : mResId.suNotExists());
        }
    }

    public static class WifiMacAddress extends ResourcedKey {
        public WifiMacAddress(Context context, int keyResId) { super(context, keyResId); }

        @Override
        public String getValue() {
            // The application context is used so that the WifiManager is not tied to a
            // shorter-lived Context. A null manager, null connection info or null address each
            // give "".
            WifiManager wifi = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = (wifi == null) ? null : wifi.getConnectionInfo();
            String mac = (info == null) ? null : info.getMacAddress();
            return (mac == null) ? "" : mac;
        }
    }

    public static class Battery {

        /** 最後に配信された電池の状態 (sticky broadcast)。無ければ null。 */
        static Intent read(Context context) {
            // Registering a null receiver only returns the last sticky Intent; it does not create
            // a lasting registration, so nothing has to be unregistered.
            return context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        /** @return BatteryManager.BATTERY_STATUS_* の値。 */
        public static int getStatus(Context context) {
            Intent battery = read(context);
            // Both a missing broadcast and a missing status extra count as BATTERY_STATUS_UNKNOWN.
            return (battery == null) ? BatteryManager.BATTERY_STATUS_UNKNOWN
                    : battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        }

        public static class Status extends ResourcedKey {
            private final IResId mResId;

            public Status(Context context, IResId resId) {
                super(context, resId.batteryStatus());
                mResId = resId;
            }

            @Override
            public String getValue() {
                // Any status code not listed here, including BATTERY_STATUS_UNKNOWN itself, shows
                // the unknown string.
                switch (getStatus(mContext)) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    return mContext.getString(mResId.batteryStatusCharging());
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    return mContext.getString(mResId.batteryStatusDischarging());
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    return mContext.getString(mResId.batteryStatusNotCharging());
                case BatteryManager.BATTERY_STATUS_FULL:
                    return mContext.getString(mResId.batteryStatusFull());
                default:
                    return mContext.getString(mResId.batteryStatusUnknown());
                }
            }
        }

        public static class Voltage extends ResourcedKey {
            public Voltage(Context context, int keyResId) { super(context, keyResId); }

            @Override
            public String getValue() {
                Intent battery = read(mContext);
                // -1 marks a missing broadcast or voltage extra, and any negative value gives "";
                // for example, 4200 gives "4200 mV".
                int mv = (battery == null) ? -1 : battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                return (mv < 0) ? "" : mv + " mV";
            }
        }
    }
}
