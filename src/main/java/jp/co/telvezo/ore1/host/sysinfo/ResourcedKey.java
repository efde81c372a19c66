/*
 * Base item whose key is a localised string resource, looked up each time it is read. Subclasses
 * override getValue, while this class itself serves as a heading row with an empty value.
 */
package jp.co.telvezo.ore1.host.sysinfo;

import android.content.Context;

import jp.co.telvezo.orcp1.host.SysInfo;

/**
 * キーを文字列リソースから取る項目です。このクラスそのものは値の無い見出しです。
 */
public class ResourcedKey implements SysInfo.IItem {

    /**
     * Protected so that subclasses can resolve their own value strings through the same Context.
     */
    protected final Context mContext;
    private final int mKeyResId;

    public ResourcedKey(Context context, int keyResId) {
        mContext = context;
        mKeyResId = keyResId;
    }

    @Override
    public String getKey() {
        return mContext.getString(mKeyResId);
    }

    @Override
    public String getValue() {
        return "";
    }
}
