/*
 * Gives storage items that show the available and total space for the data partition and the
 * external storage directory, read through StatFs.
 */
package jp.co.telvezo.ore1.host.sysinfo.item;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

import jp.co.telvezo.ore1.host.sysinfo.ResourcedKey;

/**
 * ストレージの項目です。値は「空き / 全体」(MB)。
 */
public class Storage {

    public interface IResId {
        int key();
        int internal();
        int external();
    }

    /**
     * Bytes are shifted right by 20 to give whole mebibytes, truncated: 5368709120 available bytes
     * become 5120. StatFs throws IllegalArgumentException when the path cannot be read, and that
     * case returns "".
     */
    static String describe(File path) {
        try {
            StatFs stat = new StatFs(path.getPath());
            return String.format("%d MB / %d MB", stat.getAvailableBytes() >> 20, stat.getTotalBytes() >> 20);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    public static class Internal extends ResourcedKey {
        public Internal(Context context, int keyResId) { super(context, keyResId); }

        @Override
        public String getValue() { return describe(Environment.getDataDirectory()); }
    }

    public static class External extends ResourcedKey {
        public External(Context context, int keyResId) { super(context, keyResId); }

        @Override
        public String getValue() { return describe(Environment.getExternalStorageDirectory()); }
    }
}
