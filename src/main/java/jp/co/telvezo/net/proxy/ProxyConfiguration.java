/*
 * Immutable proxy settings made of host, port and a list of domains that skip the proxy, with
 * static checks that the constructor applies, and shouldPassProxy to decide whether a URL goes
 * through the proxy. The no-argument constructor gives the disabled state (null host, port -1,
 * null list); the checked constructor rejects a null list, so each instance it creates is enabled.
 */
package jp.co.telvezo.net.proxy;

import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

public class ProxyConfiguration {
    /**
     * プロキシサーバのホスト。
     */
    public final String host;

    /**
     * プロキシサーバのポート。
     */
    public final int port;

    /**
     * 除外リスト。
     */
    public final List<String> exclusionList;

    /**
     * ホストとして有効かを判定する。
     *
     * @param host ホスト。
     * @return 有効な場合はtrue、無効な場合はfalse。
     */
    public static boolean isValidHost(String host) {
        return (!TextUtils.isEmpty(host) && (Uri.parse("http://" + host).getHost() != null));
    }

    /**
     * ポートとして有効かを判定する。
     *
     * @param port ポート。
     * @return 有効な場合はtrue、無効な場合はfalse。
     */
    public static boolean isValidPort(int port) {
        // Accepts 1 through 65535; 0, negatives and 65536 fail.
        return ((port > 0) && (port < 65536));
    }

    /**
     * 除外リストとして有効かを判定する。
     *
     * @param exclusionList 除外リスト。
     * @return 有効な場合はtrue、無効な場合はfalse。除外リストを指定しない(null)場合は無効とする。
     */
    public static boolean isValidExclusionList(List<String> exclusionList) {
        // An empty list passes and a null list fails. A leading dot is dropped before the host
        // check, so ".example.com" is checked as "example.com", and one empty entry rejects the
        // whole list.
        boolean result = false;

        if (exclusionList != null) {
            for (String exclusion : exclusionList) {
                if (TextUtils.isEmpty(exclusion)) {
                    return false;
                }

                final String domain;
                if (exclusion.startsWith(".")) {
                    domain = exclusion.substring(1);
                } else {
                    domain = exclusion;
                }

                if (!isValidHost(domain)) {
                    return false;
                }
            }

            result = true;
        }

        return result;
    }

    /**
    * 無効なプロキシ情報を作成する。
     */
    public ProxyConfiguration() {
        this.host = null;
        this.port = -1;
        this.exclusionList = null;
    }

    /**
     * プロキシを構成するインスタンスを作成する。
     *
     * @param host プロキシサーバのホスト。
     * @param port プロキシサーバのポート。
     * @param exclusionList プロキシを適用しないドメインのリスト。指定しない場合は０個の要素を持つリスト。
     */
    public ProxyConfiguration(String host, int port, List<String> exclusionList) {
        if (!isValidHost(host)) {
            throw new IllegalArgumentException("host is invalid.");
        }
        if (!isValidPort(port)) {
            throw new IllegalArgumentException("port is invalid.");
        }
        if (!isValidExclusionList(exclusionList)) {
            throw new IllegalArgumentException("exclusionList is invalid.");
        }

        this.host = host;
        this.port = port;
        // The list is stored as passed, not copied, so later changes made through the caller's
        // reference change this instance's exclusions.
        this.exclusionList = exclusionList;
    }

    /**
     * プロキシが有効かを判定する。
     *
     * @return 有効の場合はtrue、無効の場合はfalse。
     */
    public boolean isEnabled() {
        return (host != null) && (port != -1) && (exclusionList != null);
    }

    /**
     * プロキシの対象かを判定する。
     *
     * @return プロキシの対象の場合はtrue。そうでない場合はfalse。
     */
    public boolean shouldPassProxy(String urlString) {
        boolean result = false;

        // A disabled instance returns false before the URL is looked at, so an empty URL only
        // throws when enabled.
        if (isEnabled()) {
            if (TextUtils.isEmpty(urlString)) {
                throw new IllegalArgumentException("url must be not empty.");
            }

            final Uri url = Uri.parse(urlString);

            final String domain = url.getHost();
            if (domain == null) {
                throw new IllegalArgumentException("url must contain host.");
            }

            if (!domain.equals("localhost") && !domain.equals("127.0.0.1")) {
                // ドメインが除外リストに含まれている場合にはプロキシ対象外とする。
                result = true;
                for (String exclusion : exclusionList) {
                    if (exclusion.startsWith(".")) {
                        // exclusionが「.」で始まる場合はその配下のドメインを対象外とする。(例：exclusionが.example.comであればwww.example.comが該当)
                        if (domain.endsWith(exclusion)) {
                            result = false;
                            break;
                        }
                    } else if (domain.equals(exclusion)) {
                        result = false;
                        break;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public String toString() {
        final String result;

        if (!isEnabled()) {
            result = "disabled";
        } else {
            // Example: host "proxy.example.com" and port 8080 give "proxy.example.com:8080"; the
            // exclusion list is not included.
            result = String.format(Locale.getDefault(), "%s:%d", host, port);
        }

        return result;
    }
}
