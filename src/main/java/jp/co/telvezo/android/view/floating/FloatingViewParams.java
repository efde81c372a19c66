/*
 * Holds the display settings of a floating view in a mutable object whose setters return this for
 * chaining, and converts them into WindowManager.LayoutParams. toLayoutParams copies gravity,
 * position, size and alpha straight across, while the window type and flags are derived from the
 * touch setting, the pass-through setting, the no-limits setting and, for touchable windows,
 * whether OsVersion.isIcsOrNewer reports 4.0 or newer. The defaults give a fully opaque,
 * non-touchable view placed at (0,0) from the top-right corner and sized to its content.
 */
package jp.co.telvezo.android.view.floating;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;

import jp.co.telvezo.android.OsVersion;

/**
 * <p>
 * フローティングViewの表示設定を指定します。
 * </p>
 */
public class FloatingViewParams {
    /**
     * 基準点。
     */
    private int mGravity;

    /**
     * タッチが出来るかどうか。
     * trueならタッチ出来る。
     */
    private boolean mTouchable;

    /**
     * 別アプリケーションやView要素にタッチイベントをパススルーするかどうか。
     * このメンバがtrueかつmTouchableがtrueの場合のみ、
     * 別アプリケーションやView要素にタッチイベントをパススルーする。
     * ※このメンバが有効になるのはAndroid OS 4.0以上。
     */
    private boolean mThroughTouchEnabled;

    /**
     * 画面からはみ出て表示させることを許可するかどうか。
     */
    private boolean mNoLimitAllowed;

    /**
     * 画面上のx座標位置。
     */
    private int mX;

    /**
     * 画面上のy座標位置。
     */
    private int mY;

    /**
     * Viewの横幅。
     */
    private int mWidth;

    /**
     * Viewの縦幅。
     */
    private int mHeight;

    /**
     * Viewの不透明度。
     * 0: 透明、1: 不透明。
     */
    private float mAlpha;

    /**
     * コンストラクター。
     */
    public FloatingViewParams() {
        // TOP|RIGHT means x and y are measured from the top-right corner; with touch off,
        // getLayoutType picks TYPE_SYSTEM_OVERLAY and getLayoutFlags adds FLAG_NOT_TOUCHABLE.
        this.mGravity = Gravity.TOP | Gravity.RIGHT;
        this.mTouchable = false;
        // Pass-through is on by default but only changes anything once touch is enabled; the
        // one-argument setTouchable also sets it back to true.
        this.mThroughTouchEnabled = true;
        this.mNoLimitAllowed = false;
        this.mX = 0;
        this.mY = 0;
        this.mWidth = LayoutParams.WRAP_CONTENT;
        this.mHeight = LayoutParams.WRAP_CONTENT;
        this.mAlpha = 1.0f;
    }

    /**
     * コピーコンストラクター。
     * @param src 内容をコピーしたいFloatingViewParamsクラスの参照。
     * @exception NullPointerException srcがnullの場合。
     */
    public FloatingViewParams(FloatingViewParams src) {
        if (src == null) {
            throw new NullPointerException("src must be not null.");
        }

        // Every field is a primitive, so the copy shares nothing with src and later setter calls
        // on either one leave the other unchanged.
        this.mGravity = src.mGravity;
        this.mTouchable = src.mTouchable;
        this.mThroughTouchEnabled = src.mThroughTouchEnabled;
        this.mNoLimitAllowed = src.mNoLimitAllowed;
        this.mX = src.mX;
        this.mY = src.mY;
        this.mWidth = src.mWidth;
        this.mHeight = src.mHeight;
        this.mAlpha = src.mAlpha;
    }

    /**
     * 基準点を定義する。
     * (left|bottom)、(center_horizontal|top)など指定する。
     * デフォルトでは(right|top)。
     * @param gravity 定数。
     * @exception IllegalArgumentException gravityに水平・垂直いずれの指定も含まれない場合。
     * @return フローティングViewの表示設定を指定しているこのFloatingViewParamsインスタンス。
     */
    public FloatingViewParams setGravity(int gravity) {
        // A value passes if it has any horizontal or any vertical bits. Example: Gravity.LEFT
        // alone passes through the horizontal mask; 0 has neither, throws, and leaves mGravity
        // unchanged.
        final boolean hasHorz = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != 0;
        final boolean hasVert = (gravity & Gravity.VERTICAL_GRAVITY_MASK) != 0;
        if (!hasHorz && !hasVert) {
            throw new IllegalArgumentException("gravity is invalid.");
        }

        this.mGravity = gravity;
        return this;
    }

    /**
     * タッチ出来るかどうかを定義する。
     * @param touchable タッチ出来るか。
     * @return フローティングViewの表示設定を指定しているこのFloatingViewParamsインスタンス。
     */
    public FloatingViewParams setTouchable(boolean touchable) {
        // Always turns pass-through on, so setTouchable(true, false) followed by
        // setTouchable(true) ends with pass-through enabled.
        return setTouchable(touchable, true);
    }

    /**
     * タッチが出来るかどうか、別アプリケーションやView要素にタッチイベントをパススルーするかどうかを定義する。
     * throughTouchEnabledがtrueかつtouchableがtrueの場合のみ、別アプリケーションやView要素にタッチイベントをパススルーする。
     * ※throughTouchEnabledの設定が有効になるのはAndroid OS 4.0以上。
     * @param touchable タッチが出来るか。
     * @param throughTouchEnabled タッチイベントをパススルーするか。
     * @return フローティングViewの表示設定を指定しているこのFloatingViewParamsインスタンス。
     */
    public FloatingViewParams setTouchable(boolean touchable, boolean throughTouchEnabled) {
        this.mTouchable = touchable;
        this.mThroughTouchEnabled = throughTouchEnabled;
        return this;
    }

    /**
     * 画面からはみ出して表示されることを許可するかを定義する。
     * @param noLimitAllowed 画面からはみ出して表示されることを許可するか。
     * @return フローティングViewの表示設定を指定しているこのFloatingViewParamsインスタンス。
     */
    public FloatingViewParams setNoLimitAllowed(boolean noLimitAllowed) {
        this.mNoLimitAllowed = noLimitAllowed;
        return this;
    }

    /**
     * 画面上のどこに表示させるかを定義する。
     * @param x x座標。
     * @param y y座標。
     * @return フローティングViewの表示設定を指定しているこのFloatingViewParamsインスタンス。
     */
    public FloatingViewParams setPosition(int x, int y) {
        this.mX = x;
        this.mY = y;
        return this;
    }

    /**
     * 画面上の幅と高さを定義する。
     * LayoutParams.FILL_PARENT／LayoutParams.WRAP_CONTENTも使用できる。
     * 例えば、FILL_PARENTを使う事で画面に対して全画面塗りつぶし表示も可能。
     * @param width 幅。
     * @param height 高さ。
     * @return フローティングViewの表示設定を指定しているこのFloatingViewParamsインスタンス。
     */
    public FloatingViewParams setSize(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
        return this;
    }

    /**
     * Viewの不透明度を指定する。
     * @param d 不透明度。0: 透明〜1: 不透明。
     * @exception IllegalArgumentException dの値が0〜1.0f以外の場合
     * @return フローティングViewの表示設定を指定しているこのFloatingViewParamsインスタンス。
     */
    public FloatingViewParams setAlpha(float d) {
        // Both ends are inclusive: 0 and 1 are accepted, while -0.1f or 1.5f throw and keep the
        // previous alpha.
        if (d < 0 || d > 1) {
            throw new IllegalArgumentException("alpha is invalid.");
        }
        this.mAlpha = d;
        return this;
    }

    /**
     * フローティングViewの表示設定を指定しているこのFloatingViewParamsインスタンスをandroid.view.WindowManager.LayoutParamsに変換する。
     * メモ：幅、高さは「高さ 横幅でWRAP_CONTENT」を指定。
     * @return フローティングViewの表示設定を指定しているこのFloatingViewParamsインスタンスを
     * WindowManagerに登録する際に使用する構造体のandroid.view.WindowManager.LayoutParams型で出力。
     */
    public WindowManager.LayoutParams toLayoutParams() {
        // 幅、高さはWRAP_CONTENT
        WindowManager.LayoutParams layoutParams =
                new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, getLayoutType(), getLayoutFlags(), PixelFormat.TRANSLUCENT);

        // A new LayoutParams is built on every call, so the returned object can be changed without
        // affecting this instance.
        layoutParams.gravity = mGravity;
        layoutParams.x = mX;
        layoutParams.y = mY;
        // These two lines replace the WRAP_CONTENT given to the constructor above, so the window
        // gets the size from setSize, and WRAP_CONTENT only when setSize was never called.
        layoutParams.width = mWidth;
        layoutParams.height = mHeight;
        layoutParams.alpha = mAlpha;

        return layoutParams;
    }

    /**
     * 表示設定が等しいかを判定する。
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o != null) {
            if (o instanceof FloatingViewParams) {
                // Equality covers gravity, touchable, no-limits, x, y and alpha only; two
                // instances that differ only in width, height or pass-through compare equal.
                FloatingViewParams target = (FloatingViewParams)o;

                // Flagsはざっくりと一致かが分かる程度に留める。
                if (mGravity == target.mGravity &&
                        mTouchable == target.mTouchable &&
                        mNoLimitAllowed == target.mNoLimitAllowed &&
                        mX == target.mX &&
                        mY == target.mY &&
                        mAlpha == target.mAlpha) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * LayoutParamsに設定するTypeを取得する。
     * @return LayoutParamsに設定するType。
     */
    private int getLayoutType() {
        int type;

        // Example: touchable with pass-through on a 4.0+ device gives TYPE_SYSTEM_ALERT; the same
        // on an older or unknown version gives TYPE_SYSTEM_OVERLAY; touchable without pass-through
        // gives TYPE_SYSTEM_ALERT on any version.
        if (!mTouchable) {
            // 非タッチはシステムオーバーレイのType。
            type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        } else {
            if (!mThroughTouchEnabled) {
                // パススルーしないならシステム警告のType。
                type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            } else {
                if (!OsVersion.isIcsOrNewer()) {
                    // Android OS 4.0未満、あるいは不明ならシステムオーバーレイのType。
                    type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
                } else {
                    // Android OS 4.0以上ならシステム警告のType。
                    type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
            }
        }

        return type;
    }

    /**
     * LayoutParamsに設定するFlagsを取得する。
     * @return LayoutParamsに設定するFlags。
     */
    private int getLayoutFlags() {
        int flags = 0;

        // The two flags together let the window be laid out against the whole screen and extend
        // past its edges.
        if (this.mNoLimitAllowed) {
            flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        }

        // Pass-through does not affect the flags, only the type. Example: touchable on 4.0+ gets
        // NOT_TOUCH_MODAL|NOT_FOCUSABLE, so touches outside the window reach the windows behind it
        // and it never takes input focus; before 4.0 only FLAG_WATCH_OUTSIDE_TOUCH is set.
        if (this.mTouchable) {
            if (!OsVersion.isIcsOrNewer()) {
                // 4.0未満なら、外側のタッチを監視する。
                flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            } else {
                // 4.0以上なら、外側のタッチを他のウィンドウに渡し、フォーカスを取らない。
                flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            }
        } else {
            // 非タッチ。イベントを受け取らない。
            flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }

        return flags;
    }
}
