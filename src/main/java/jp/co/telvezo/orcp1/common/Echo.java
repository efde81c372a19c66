/*
 * Holds the shared definitions for an echo module: termination reason codes, an immutable
 * parameter object and the callback and builder interfaces. EchoParam carries three millisecond
 * durations (send interval, echo timeout and BYE timeout), and each one must be positive or
 * construction fails. IBuilder pairs an EchoParam with an ICallback. ICallback receives onEcho on
 * each echo and onDone with one of the Reason codes when the connection ends.
 */
package jp.co.telvezo.orcp1.common;

/**
 * Final and without instance members, so Echo serves only as a namespace for its nested types.
 */
public final class Echo {
    
    /**
     * 接続状態の終了コード。
     */
    public static class Reason {
        /** 相手による終了 */
        public static final int PEER            = 0;
        
        /** 自分による終了 */
        public static final int SELF            = 1;
        
        /** ECHOタイムアウト */
        public static final int TIMEOUT         = 2;
        
        /** 相手側の期限切れ */
        public static final int EXPIRED_PEER    = 3;
        
        /** 相手のECHOタイムアウト */
        public static final int TIMEOUT_PEER    = 4;
    }
    
    /**
     * Ｅｃｈｏパラメータクラス
     */
    public static class EchoParam {
        /**
         * デフォルトのECHO送信間隔
         */
        public static final int DEFAULT_INTERVAL_MS = 5000;
        
        /**
         * デフォルトのECHOタイムアウト
         */
        public static final int DEFAULT_TIMEOUT_MS = 60000;
        
        /**
         * デフォルトのBYEタイムアウト
         */
        public static final int DEFAULT_BYE_TIMEOUT_MS = 60000;
        
        /**
         * ECHO送信間隔[ms]
         */
        private final int mIntervalMillis;
        
        /**
         * ECHOタイムアウト[ms]
         */
        private final int mTimeoutMillis;
        
        /**
         * BYEタイムアウト[ms]
         */
        private final int mByeTimeoutMillis;
        
        /**
         * 初期化。
         *
         * @param intervalMillis   int     ECHO送信間隔[ms]
         * @param timeoutMillis    int     ECHOタイムアウト[ms]
         * @param byeTimeoutMillis int     BYEタイムアウト[ms]
         */
        public EchoParam(int intervalMillis, int timeoutMillis, int byeTimeoutMillis) {
            // Each value is checked on its own, so the message names the first bad argument:
            // EchoParam(5000, 0, 60000) throws "timeoutMillis <= 0". No relation between the three
            // values is enforced.
            if (intervalMillis <= 0)    throw new IllegalArgumentException("intervalMillis <= 0");
            if (timeoutMillis <= 0)     throw new IllegalArgumentException("timeoutMillis <= 0");
            if (byeTimeoutMillis <= 0)  throw new IllegalArgumentException("byeTimeoutMillis <= 0");
            // The fields are assigned only after all three checks pass, so an EchoParam never
            // holds a zero or negative duration and cannot change afterwards.
            mIntervalMillis = intervalMillis;
            mTimeoutMillis = timeoutMillis;
            mByeTimeoutMillis = byeTimeoutMillis;
        }
        
        /**
         * 初期化。
         *
         * @see #DEFAULT_INTERVAL_MS
         * @see #DEFAULT_TIMEOUT_MS
         * @see #DEFAULT_BYE_TIMEOUT_MS
         */
        public EchoParam() {
            // The defaults of 5000, 60000 and 60000 ms all pass the positivity checks, so this
            // constructor never throws.
            this(DEFAULT_INTERVAL_MS, DEFAULT_TIMEOUT_MS, DEFAULT_BYE_TIMEOUT_MS);
        }
        
        /**
         * ECHO送信間隔を取得。
         *
         * @return  int ECHO送信間隔[ms]
         */
        public int getIntervalMillis() {
            return mIntervalMillis;
        }
        
        /**
         * ECHOタイムアウトを取得。
         *
         * @return  int ECHOタイムアウト[ms]
         */
        public int getTimeoutMillis() {
            return mTimeoutMillis;
        }
        
        /**
         * BYEタイムアウトを取得。
         *
         * @return  int BYEタイムアウト[ms]
         */
        public int getByeTimeoutMillis() {
            return mByeTimeoutMillis;
        }
    }
    
    /**
     * エコーモジュールのコールバックインターフェース。
     */
    public static interface ICallback {
        /**
         * ECHO受信時のコールバックメソッド。
         */
        void onEcho();
        
        /**
         * 切断時のコールバックメソッド。
         *
         * @param reason int 終了コード
         * @see Reason
         */
        void onDone(int reason);
    }
    
    /**
     * エコーモジュールのビルダーインターフェース。
     */
    public static interface IBuilder {
        /**
         * 管理対象のパラメータを取得。
         *
         * @return  EchoParam   管理対象のパラメータ
         */
        EchoParam getParam();
        
        /**
         * コールバックインターフェースを取得。
         *
         * @return  ICallback   コールバックインターフェース
         */
        ICallback getCallback();
    }
}
