/*
 * Gives CPU information items: the processor name parsed from /proc/cpuinfo, and the maximum clock
 * of cpu0 read from sysfs. Both read the files on every getValue call. Neither throws: the
 * processor falls back to Build.HARDWARE, and the clock falls back to an empty string.
 */
package jp.co.telvezo.ore1.host.sysinfo.item;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import jp.co.telvezo.ore1.host.sysinfo.ResourcedKey;

/**
 * CPU の項目です。/proc と /sys から読みます。
 */
public class Cpu {

    /**
     * Resource ids for the CPU heading and for the keys of its two value items.
     */
    public interface IResId {
        int key();
        int processor();
        int clockFrequency();
    }

    public static class Processor extends ResourcedKey {
        public Processor(Context context, int keyResId) { super(context, keyResId); }

        /** /proc/cpuinfo の "Hardware" か "model name"、無ければ Build.HARDWARE。 */
        @Override
        public String getValue() {
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int colon = line.indexOf(':');
                    // A line without a colon gets an empty name, so it can never match and is
                    // skipped.
                    String name = (colon < 0) ? "" : line.substring(0, colon).trim();
                    // The first matching line wins, so when both field names are present,
                    // whichever comes first in the file is used.
                    if (name.equals("Hardware") || name.equals("model name")) {
                        return line.substring(colon + 1).trim();
                    }
                }
            } catch (IOException e) {
                // fall back below
            }
            return Build.HARDWARE;
        }
    }

    public static class ClockFrequency extends ResourcedKey {
        public ClockFrequency(Context context, int keyResId) { super(context, keyResId); }

        /** 最大クロック (MHz)。読めない場合は空。 */
        @Override
        public String getValue() {
            try (BufferedReader reader = new BufferedReader(
                    new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
                // The file holds kilohertz, so integer division by 1000 gives whole megahertz:
                // 2265600 becomes "2265 MHz". A missing line makes readLine return null, and the
                // resulting NullPointerException, like a NumberFormatException, is caught below.
                return (Long.parseLong(reader.readLine().trim()) / 1000) + " MHz";
            } catch (IOException | RuntimeException e) {
                return "";
            }
        }
    }
}
