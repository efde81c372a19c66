/*
 * Holds the operator-facing system-information module. It pairs a one-shot snapshot of key/value
 * items with lifecycle and state notifications sent to a callback. Construction fires onCreate at
 * once, notifyStateChanged forwards device status and network type, and close fires onDestroy.
 * collect turns a StaticItemIterator into rows, reading every value at the time of the call.
 */
package jp.co.telvezo.orcp1.host;

import java.util.ArrayList;
import java.util.List;

import jp.co.telvezo.ore1.host.sysinfo.StaticItemIterator;

/**
 * オペレータに送るシステム情報のモジュールです。項目を一覧にし、状態の変化をコールバックに伝えます。
 */
public class SysInfo {

    /** システム情報の1項目です。 */
    public interface IItem {
        String getKey();
        String getValue();
    }

    public interface ICallback {
        void onCreate();
        void onStateChanged(int deviceStatus, int networkType);
        void onDestroy();
    }

    private final ICallback mCallback;

    /**
     * The callback must not be null, because onCreate is invoked on it inside the constructor.
     */
    public SysInfo(ICallback callback) {
        mCallback = callback;
        mCallback.onCreate();
    }

    /**
     * @return 各項目の {キー, 値}。値は呼び出した時点のものです。
     */
    public List<String[]> collect(StaticItemIterator it) {
        List<String[]> result = new ArrayList<String[]>();
        while (it.hasNext()) {
            IItem item = it.next();
            result.add(new String[] { item.getKey(), item.getValue() });
        }
        return result;
    }

    public void notifyStateChanged(int deviceStatus, int networkType) {
        mCallback.onStateChanged(deviceStatus, networkType);
    }

    /**
     * close has no guard, so each call fires onDestroy again.
     */
    public void close() {
        mCallback.onDestroy();
    }
}
