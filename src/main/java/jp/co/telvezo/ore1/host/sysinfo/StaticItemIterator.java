/*
 * Iterates over system-information items in the order they were added through Builder. The
 * constructor copies the list, so items added to the Builder after build() do not show up in an
 * iterator already built, and each build() gives a fresh iterator from the first item. remove() is
 * not overridden, so the default Iterator behaviour applies.
 */
package jp.co.telvezo.ore1.host.sysinfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.telvezo.orcp1.host.SysInfo;

/**
 * 登録順にシステム情報の項目を返すイテレータです。
 */
public class StaticItemIterator implements Iterator<SysInfo.IItem> {

    private final Iterator<SysInfo.IItem> mIterator;

    private StaticItemIterator(List<SysInfo.IItem> items) {
        // Copying here is what keeps this iterator separate from the Builder's list that is still
        // being changed.
        mIterator = new ArrayList<SysInfo.IItem>(items).iterator();
    }

    @Override
    public boolean hasNext() {
        return mIterator.hasNext();
    }

    @Override
    public SysInfo.IItem next() {
        return mIterator.next();
    }

    public static class Builder {
        private final List<SysInfo.IItem> mItems = new ArrayList<SysInfo.IItem>();

        public Builder add(SysInfo.IItem item) {
            mItems.add(item);
            return this;
        }

        public StaticItemIterator build() {
            return new StaticItemIterator(mItems);
        }
    }
}
