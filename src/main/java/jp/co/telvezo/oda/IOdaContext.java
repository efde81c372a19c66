package jp.co.telvezo.oda;

/**
 * 画面取得・入力操作などの端末アクセス手段です。
 */
public interface IOdaContext {

    /**
     * @return この手段が使える場合 true。
     */
    boolean isAvailable();
}
