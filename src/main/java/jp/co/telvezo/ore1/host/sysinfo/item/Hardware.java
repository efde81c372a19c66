/*
 * Gives hardware items read straight from Build fields: model, manufacturer with product, and
 * board. The values are fixed for the device, so each call returns the same text.
 */
package jp.co.telvezo.ore1.host.sysinfo.item;

import android.content.Context;
import android.os.Build;

import jp.co.telvezo.ore1.host.sysinfo.ResourcedKey;

/**
 * ハードウェアの項目です。
 */
public class Hardware {

    /**
     * Resource ids for the hardware heading and for the keys of its three items.
     */
    public interface IResId {
        int key();
        int modelNumber();
        int modelName();
        int board();
    }

    public static class ModelNumber extends ResourcedKey {
        public ModelNumber(Context context, int keyResId) { super(context, keyResId); }

        @Override
        public String getValue() { return Build.MODEL; }
    }

    public static class ModelName extends ResourcedKey {
        public ModelName(Context context, int keyResId) { super(context, keyResId); }

        /**
         * Joined with a single space, so a manufacturer "A" with a product "B" gives "A B".
         */
        @Override
        public String getValue() { return Build.MANUFACTURER + " " + Build.PRODUCT; }
    }

    public static class Board extends ResourcedKey {
        public Board(Context context, int keyResId) { super(context, keyResId); }

        @Override
        public String getValue() { return Build.BOARD; }
    }
}
