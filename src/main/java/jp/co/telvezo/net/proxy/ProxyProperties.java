/*
 * Immutable proxy settings made of host, port, an exclusion array and an optional user name and
 * password, validated on construction and used to decide whether a URL should go through the
 * proxy. The no-argument constructor gives the disabled state; every other constructor checks host
 * and port and sets exclusionList to a non-null array, so isEnabled is true for exactly the
 * instances they create. ProxyChangeListener builds instances from proxy broadcasts and uses
 * isValidHost to filter exclusion entries.
 */
package jp.co.telvezo.net.proxy;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

public class ProxyProperties {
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
    public final String[] exclusionList;

    /**
     * プロキシのユーザ名。
     */
    public final String userName;

    /**
     * プロキシのパスワード。
     */
    public final String password;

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
    public static boolean isValidExclusionList(String[] exclusionList) {
        // An empty array passes and null fails, so the three- and five-argument constructors need
        // a real array. A leading dot is stripped, so ".example.com" is checked as "example.com";
        // one empty entry rejects the whole array.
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
     * True only for instances from the four- and five-argument constructors, which refuse a null
     * user name or password; the other constructors set both to null.
     */
    public boolean hasCredential() {
        return (userName != null) && (password != null);
    }

    /**
     * 無効なプロキシ情報を作成する。
     */
    public ProxyProperties() {
        this.host = null;
        this.port = -1;
        this.exclusionList = null;
        this.userName = null;
        this.password = null;
    }

    /**
     * プロキシを構成するインスタンスを作成する。
     *
     * @param host プロキシサーバのホスト。
     * @param port プロキシサーバのポート。
     */
    public ProxyProperties(String host, int port) {
        if (!isValidHost(host)) {
            throw new IllegalArgumentException("host is invalid.");
        }
        if (!isValidPort(port)) {
            throw new IllegalArgumentException("port is invalid.");
        }

        this.host = host;
        this.port = port;
        // A zero-length array instead of null keeps isEnabled true and lets shouldPassProxy loop
        // over it without a null check.
        exclusionList = new String[0];
        userName = null;
        password = null;
    }

    /**
     * プロキシを構成するインスタンスを作成する。
     *
     * @param host プロキシサーバのホスト。
     * @param port プロキシサーバのポート。
     * @param exclusionList プロキシを適用しないドメインのリスト。指定しない場合は０個の要素を持つ配列。
     */
    public ProxyProperties(String host, int port, String[] exclusionList) {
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
        // The array is stored as passed, not copied, so later writes to the caller's array change
        // this instance's exclusions.
        this.exclusionList = exclusionList;
        userName = null;
        password = null;
    }

    /**
     * プロキシを構成するインスタンスを作成する。
     *
     * @param host プロキシサーバのホスト。
     * @param port プロキシサーバのポート。
     * @param userName プロキシのユーザ名。
     * @param password プロキシのパスワード。
     */
    public ProxyProperties(String host, int port, String userName, String password) {
        if (!isValidHost(host)) {
            throw new IllegalArgumentException("host is invalid.");
        }
        if (!isValidPort(port)) {
            throw new IllegalArgumentException("port is invalid.");
        }
        // Only null is refused; an empty string is accepted, so hasCredential can be true with an
        // empty user name or password.
        if (userName == null) {
            throw new IllegalArgumentException("userName is invalid.");
        }
        if (password == null) {
            throw new IllegalArgumentException("password is invalid.");
        }

        this.host = host;
        this.port = port;
        exclusionList = new String[0];
        this.userName = userName;
        this.password = password;
    }

    /**
     * プロキシを構成するインスタンスを作成する。
     *
     * @param host プロキシサーバのホスト。
     * @param port プロキシサーバのポート。
     * @param exclusionList プロキシを適用しないドメインのリスト。指定しない場合は０個の要素を持つ配列。
     * @param userName プロキシのユーザ名。
     * @param password プロキシのパスワード。
     */
    public ProxyProperties(String host, int port, String[] exclusionList, String userName,
                           String password) {
        if (!isValidHost(host)) {
            throw new IllegalArgumentException("host is invalid.");
        }
        if (!isValidPort(port)) {
            throw new IllegalArgumentException("port is invalid.");
        }
        if (!isValidExclusionList(exclusionList)) {
            throw new IllegalArgumentException("exclusionList is invalid.");
        }
        if (userName == null) {
            throw new IllegalArgumentException("userName is invalid.");
        }
        if (password == null) {
            throw new IllegalArgumentException("password is invalid.");
        }

        this.host = host;
        this.port = port;
        this.exclusionList = exclusionList;
        this.userName = userName;
        this.password = password;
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
            // Example: host "proxy.example.com", port 8080 and exclusions {"a.com","b.com"} give
            // "[proxy.example.com] 8080 xl=a.com,b.com"; a zero-length array gives "xl=" with
            // nothing after it, and credentials are never included.
            result = String.format(Locale.getDefault(), "[%s] %d xl=%s", host, port,
                    TextUtils.join(",", exclusionList));
        }

        return result;
    }
}
