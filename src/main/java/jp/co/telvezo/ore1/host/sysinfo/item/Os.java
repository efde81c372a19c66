/*
 * Gives OS items from Build and system properties: the name with release, the release alone, the
 * baseband radio version, the kernel version and the build display string. Name can add an
 * app-type label after the OS text.
 */
package jp.co.telvezo.ore1.host.sysinfo.item;

import android.content.Context;
import android.os.Build;

import jp.co.telvezo.ore1.host.sysinfo.ResourcedKey;

/**
 * OS の項目です。
 */
public class Os {

    /**
     * Resource ids for the OS heading and for the keys of its five items.
     */
    public interface IResId {
        int key();
        int name();
        int firmware();
        int baseband();
        int kernel();
        int build();
    }

    public static class Name extends ResourcedKey {
        private final String mAppType;

        public Name(Context context, int keyResId, String appType) {
            super(context, keyResId);
            mAppType = appType;
        }

        /**
         * @return OS 名とバージョン。例: "Android 15"。
         */
        public static String get() {
            // Uses the release string as reported, so the text after "Android " is whatever
            // Build.VERSION.RELEASE holds.
            return "Android " + Build.VERSION.RELEASE;
        }

        @Override
        public String getValue() {
            // A non-null app type is added in parentheses, for example "Android 15 (x)". A null
            // app type gives only the OS text.
            return (mAppType == null) ? get() : get() + " (" + mAppType + ")";
        }
    }

    public static class FirmwareVersion extends ResourcedKey {
        public FirmwareVersion(Context context, int keyResId) { super(context, keyResId); }

        @Override
        public String getValue() { return Build.VERSION.RELEASE; }
    }

    public static class BasebandVersion extends ResourcedKey {
        public BasebandVersion(Context context, int keyResId) { super(context, keyResId); }

        @Override
        public String getValue() {
            // getRadioVersion can return null when no radio version is known, which is shown as
            // "".
            String radio = Build.getRadioVersion();
            return (radio == null) ? "" : radio;
        }
    }

    public static class KenelVersion extends ResourcedKey {
        public KenelVersion(Context context, int keyResId) { super(context, keyResId); }

        /**
         * os.version is the JVM's view of the kernel release. An empty default covers the case
         * where it is unset.
         */
        @Override
        public String getValue() { return System.getProperty("os.version", ""); }
    }

    public static class BuildNumber extends ResourcedKey {
        public BuildNumber(Context context, int keyResId) { super(context, keyResId); }

        @Override
        public String getValue() { return Build.DISPLAY; }
    }
}
