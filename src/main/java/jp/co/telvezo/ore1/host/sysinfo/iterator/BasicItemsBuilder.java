/*
 * Collects system-information items into a StaticItemIterator.Builder in the order the add methods
 * are called, then returns the finished iterator from build(). Each addXxxItems method first adds
 * a ResourcedKey heading for its group and then that group's items, all created with the shared
 * Context and the resource ids the caller supplies. A per-group flag makes every group one-shot: a
 * second call for the same group adds nothing, so a heading and its items never appear twice. The
 * add methods return this so calls can be chained before build().
 */
package jp.co.telvezo.ore1.host.sysinfo.iterator;

import android.content.Context;

import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.ore1.host.sysinfo.ResourcedKey;
import jp.co.telvezo.ore1.host.sysinfo.StaticItemIterator;
import jp.co.telvezo.ore1.host.sysinfo.item.Cpu;
import jp.co.telvezo.ore1.host.sysinfo.item.DeviceStatus;
import jp.co.telvezo.ore1.host.sysinfo.item.Hardware;
import jp.co.telvezo.ore1.host.sysinfo.item.Os;
import jp.co.telvezo.ore1.host.sysinfo.item.Storage;

/**
 * 基本的なシステム情報取得アイテムを登録する
 */

public class BasicItemsBuilder {
    private final Context mContext;
    private final StaticItemIterator.Builder mBuilder;
    /**
     * Set once the OS group has been added. The four flags below do the same for their own groups.
     */
    private boolean mAddedOsItems = false;
    private boolean mAddedHardwareItems = false;
    private boolean mAddedCpuItems = false;
    private boolean mAddedStorageItems = false;
    private boolean mAddedDeviceStatusItems = false;

    public BasicItemsBuilder(Context context) {
        this.mContext = context;
        mBuilder = new StaticItemIterator.Builder();
    }

    /**
     * Passes a null appType through to Os.Name.
     */
    public BasicItemsBuilder addOsItems(Os.IResId resId) {
        return addOsItems(resId, null);
    }

    /**
     * appType is used only by Os.Name. If the group was already added, the new resId and appType
     * are ignored and the builder is unchanged.
     */
    public BasicItemsBuilder addOsItems(Os.IResId resId, String appType) {
        if (!mAddedOsItems) {
            add(new ResourcedKey(mContext, resId.key()));
            add(new Os.Name(mContext, resId.name(), appType));
            add(new Os.FirmwareVersion(mContext, resId.firmware()));
            add(new Os.BasebandVersion(mContext, resId.baseband()));
            add(new Os.KenelVersion(mContext, resId.kernel()));
            add(new Os.BuildNumber(mContext, resId.build()));
            mAddedOsItems = true;
        }
        return this;
    }

    public BasicItemsBuilder addHardwareItems(Hardware.IResId resId) {
        if (!mAddedHardwareItems) {
            add(new ResourcedKey(mContext, resId.key()));
            add(new Hardware.ModelNumber(mContext, resId.modelNumber()));
            add(new Hardware.ModelName(mContext, resId.modelName()));
            add(new Hardware.Board(mContext, resId.board()));
            mAddedHardwareItems = true;
        }
        return this;
    }

    public BasicItemsBuilder addCpuItems(Cpu.IResId resId) {
        if (!mAddedCpuItems) {
            add(new ResourcedKey(mContext, resId.key()));
            add(new Cpu.Processor(mContext, resId.processor()));
            add(new Cpu.ClockFrequency(mContext, resId.clockFrequency()));
            mAddedCpuItems = true;
        }
        return this;
    }

    public BasicItemsBuilder addStorageItems(Storage.IResId resId) {
        if (!mAddedStorageItems) {
            add(new ResourcedKey(mContext, resId.key()));
            add(new Storage.Internal(mContext, resId.internal()));
            add(new Storage.External(mContext, resId.external()));
            mAddedStorageItems = true;
        }
        return this;
    }

    /**
     * When needsWifiMacAddress is false, the Wi-Fi MAC item is left out and the group has four
     * entries instead of five. The flag is read only on the first call, since later calls add
     * nothing. SuExistence and Battery.Status receive the whole resId rather than a single id.
     */
    public BasicItemsBuilder addDeviceStatusItems(DeviceStatus.IResId resId, boolean needsWifiMacAddress) {
        if (!mAddedDeviceStatusItems) {
            add(new ResourcedKey(mContext, resId.key()));
            add(new DeviceStatus.SuExistence(mContext, resId));
            if (needsWifiMacAddress) {
                add(new DeviceStatus.WifiMacAddress(mContext, resId.wifiMacAddress()));
            }
            add(new DeviceStatus.Battery.Status(mContext, resId));
            add(new DeviceStatus.Battery.Voltage(mContext, resId.batteryVoltage()));
            mAddedDeviceStatusItems = true;
        }
        return this;
    }

    /**
     * Includes the Wi-Fi MAC address item by default.
     */
    public BasicItemsBuilder addDeviceStatusItems(DeviceStatus.IResId resId) {
        return addDeviceStatusItems(resId, true);
    }

    /**
     * Groups appear in the resulting iterator in the order their add methods were first called.
     */
    public StaticItemIterator build() {
        return mBuilder.build();
    }

    private void add(SysInfo.IItem item) {
        mBuilder.add(item);
    }
}
