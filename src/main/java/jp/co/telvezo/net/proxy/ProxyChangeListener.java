/*
 * Registers a BroadcastReceiver on the given Context for Proxy.PROXY_CHANGE_ACTION and, on each
 * such broadcast, turns the proxy carried in the intent extras into a ProxyProperties and hands it
 * to the caller's IProxyChangeListener. start and stop must alternate: mReceiver holds the single
 * registered receiver, so a second start is refused until stop unregisters it. The extra key and
 * the ProxyInfo getters are reached by reflection, and a failure anywhere along that path gives
 * the listener an empty, disabled ProxyProperties instead of an exception.
 */
package jp.co.telvezo.net.proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Proxy;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class ProxyChangeListener {
    /**
     * プロキシ変更を通知するインタフェース。
     */
    public interface IProxyChangeListener {
        /**
         * The argument returned by extractProxyProperties is never null; it is a disabled instance
         * when the intent carries no usable proxy.
         */
        void onProxyChanged(ProxyProperties proxyProperties);
    }

    /**
     * 内部レシーバクラス。
     */
    private class ProxyChangeReceiver extends BroadcastReceiver {
        private final IProxyChangeListener mListener;

        public ProxyChangeReceiver(IProxyChangeListener listener) {
            if (listener == null) {
                throw new IllegalArgumentException("listener must be not null.");
            }

            mListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Other intents delivered to this receiver are ignored, so the listener only ever sees
            // proxy changes.
            if (Proxy.PROXY_CHANGE_ACTION.equals(intent.getAction())) {
                mListener.onProxyChanged(extractProxyProperties(intent));
            }
        }
    }

    /**
     * Non-null exactly while a receiver is registered; start and stop both test it to decide
     * whether to act.
     */
    private ProxyChangeReceiver mReceiver;

    private final Context mContext;

    public ProxyChangeListener(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must be not null.");
        }

        mReceiver = null;
        mContext = context;
    }

    public boolean start(IProxyChangeListener listener) {
        // The receiver is built before the state check, so a null listener throws
        // IllegalArgumentException even when a receiver is already registered.
        final ProxyChangeReceiver receiver = new ProxyChangeReceiver(listener);
        final boolean result;

        if (mReceiver != null) {
            result = false;
        } else {
            final IntentFilter filter = new IntentFilter(Proxy.PROXY_CHANGE_ACTION);
            // mReceiver is set only after registerReceiver returns, so if registration throws, the
            // object stays stopped and start can be tried again.
            mContext.registerReceiver(receiver, filter);

            mReceiver = receiver;
            result = true;
        }

        return result;
    }

    public boolean stop() {
        final boolean result;

        if (mReceiver == null) {
            result = false;
        } else {
            // Unregisters the same instance start registered; clearing the field afterwards lets a
            // later start register a new listener.
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
            result = true;
        }

        return result;
    }

    /**
     * Intentからプロキシ情報を抜き出して{@link ProxyProperties}型にして返す。
     *
     * @param intent プロキシ情報を含む{@link ProxyChangeReceiver#onReceive(Context, Intent)}の入力値。
     * @return Intentからプロキシ情報を抜き出した{@link ProxyProperties}インスタンス。
     * 取り出すことができなかった場合はプロキシ情報が空の{@link ProxyProperties}インスタンス。
     */
    private ProxyProperties extractProxyProperties(Intent intent) {
        ProxyProperties result;

        if (intent == null) {
            result = new ProxyProperties();
        } else {
            // The value is looked up under the key from getExtraName; a missing extra gives null
            // and so an empty ProxyProperties.
            final Object proxy = intent.getExtras().get(getExtraName());

            if (proxy == null) {
                result = new ProxyProperties();
            } else {
                result = parseProxyProperties(proxy);
            }
        }

        return result;
    }

    /**
     * プロキシ情報を{@link ProxyProperties}型にして返す。
     *
     * @param properties プロキシ情報。
     * @return プロキシ情報から変換した{@link ProxyProperties}インスタンス。
     * 取り出すことができなかった場合は空の{@link ProxyProperties}インスタンス。
     */
    private ProxyProperties parseProxyProperties(Object properties) {
        // getHost, getPort and getExclusionListAsString are called by reflection on
        // android.net.ProxyInfo, which the broadcast carries. Any failure, including a host or port that the constructor
        // rejects, results in an empty, disabled instance.
        try {
            final Class<?> proxyPropertiesClass = Class.forName("android.net.ProxyInfo");
            final Method getHost = proxyPropertiesClass.getDeclaredMethod("getHost");
            final Method getPort = proxyPropertiesClass.getDeclaredMethod("getPort");
            final Method getLocalExclusionList = proxyPropertiesClass.getDeclaredMethod("getExclusionListAsString");

            final String host = (String)getHost.invoke(properties);
            // Unboxing a null result would throw NullPointerException, which the catch below turns
            // into an empty result.
            final int port = (Integer)getPort.invoke(properties);
            final String localExclusionList = (String)getLocalExclusionList.invoke(properties);

            final String[] exclusionList;
            // An empty or null exclusion string means no list, which selects the two-argument
            // constructor below and so a zero-length exclusion array.
            if (TextUtils.isEmpty(localExclusionList)) {
                exclusionList = null;
            } else {
                exclusionList = extractProxyExclusionList(localExclusionList);
            }

            // Example: host "proxy.example.com", port 8080 and exclusions "a.com, b.com" give an
            // enabled instance with {"a.com","b.com"}; port 0 makes the constructor throw
            // IllegalArgumentException, caught below, so the listener gets a disabled instance.
            return (exclusionList == null) ? new ProxyProperties(host, port) : new ProxyProperties(host, port, exclusionList);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // 不正なプロキシ情報の場合は空のプロキシ情報を返す。
        }

        return new ProxyProperties();
    }

    /**
     * 除外リストを抜き出して配列にする。
     *
     * @param localExclusionList 除外リスト。
     * @return 抜き出した除外リストを入れた配列。
     */
    private String[] extractProxyExclusionList(String localExclusionList) {
        ArrayList<String> ret = new ArrayList<String>();

        if (!TextUtils.isEmpty(localExclusionList)) {
            // Example: " a.com , ,b.com" splits into " a.com ", " ", "b.com"; trimming gives
            // "a.com", "", "b.com", and the empty entry fails isValidHost, so the result is
            // {"a.com","b.com"}. If every entry fails, a zero-length array is returned, never
            // null.
            String[] exclusions = localExclusionList.split(",");
            for (String exclusion : exclusions) {
                String trimedExclusion = exclusion.trim();
                if (ProxyProperties.isValidHost(trimedExclusion)) {
                    ret.add(trimedExclusion);
                }
            }
        }

        return ret.toArray(new String[ret.size()]);
    }

    /**
     * プロキシ情報が保存されたExtraのキーを獲得する。
     *
     * @return プロキシ情報が保存されたExtraのキー。
     */
    private String getExtraName() {
        String result = null;

        try {
            final Class<?> proxyClass = Class.forName("android.net.Proxy");
            final Field extraProxy = proxyClass.getDeclaredField("EXTRA_PROXY_INFO");
            // Reads a static field, so the receiver is null; the method returns null when any
            // reflective step fails.
            result = (String)extraProxy.get(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return result;
    }
}
