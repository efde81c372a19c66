/*
 * Shows a draggable icon and a fading balloon as two separate floating views through a
 * FloatingViewManager, and reacts to taps and vertical drags on them. The constructor inflates
 * both layouts, reads the display height, builds the fade-in and fade-out alpha animations and
 * attaches one touch listener. show() adds the icon, clamps and applies the vertical offset, then
 * posts tasks that add the balloon and start the fade chain. Drags feed a GestureDetector whose
 * scroll callback moves both views together, and hide() resets the animations and removes both
 * views.
 */
package jp.co.telvezo.orurcmf.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.android.view.floating.FloatingViewParams;

/**
 * アプリのあらゆる画面で表示可能なフローティングアイコンを描画するクラス.
 */
public class FloatingIconView {

    private static final String TAG = "FloatingIconView(custom)";
    /**
     * Receives events only from the touch listener's branch for API levels other than 9 to 13, and
     * only for the two icon images; its listener handles scroll and single tap.
     */
    private final GestureDetector m_gd;
    /**
     * Icon window parameters: positioned at (mOffsetX, mOffsetY); the balloon parameters below use
     * the same x with y shifted down by the icon image height.
     */
    private final FloatingViewParams mParamsIcon = new FloatingViewParams();
    private final FloatingViewParams mParamsBalloon = new FloatingViewParams();
    private final FloatingViewManager mManager;
    /**
     * May be null; in that case the constructor installs no touch listener, so it is only run when
     * non-null.
     */
    private final Runnable mOnResumeHandler;
    private final Params mParams;
    private final View mViewFloatingIcon;
    private final View mViewFloatingBalloon;
    private final ImageView mImageViewIcon;
    private final ImageView mImageViewMovingIcon;
    private final TextView mTextViewBalloon; // null可
    /**
     * Display height, read in the constructor and read again on every show(); it sets the lower
     * bound for the icon's vertical offset.
     */
    private int mDispSizeY;

    /* 座標設定 */
    private int mOffsetX;
    /**
     * Vertical offset of the icon window; 0 is the resting position and selects the resting image,
     * any other value selects the moving image.
     */
    private int mOffsetY;

    private Context mContext;
    private int DispSizeX;
    private int mBottomMargin;
    /**
     * Screen y of the icon measured after show() while the offset is 0; onScroll subtracts it so
     * raw touch coordinates become offsets relative to the resting position.
     */
    private int mTopMargin;

    /**
     * Runs on the balloon text; its end listener starts the fade-out, whose end listener removes
     * the balloon window.
     */
    private final AlphaAnimation mFadeInAnimation;
    private final AlphaAnimation mFadeOutAnimation;

    /**
     * One listener is shared by both root views and their child views, so each branch tells the
     * sources apart by coordinates or by view identity.
     */
    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;

            // API levels 9 to 13 decide by hit-testing coordinates against each root view; all
            // other levels decide by which view received the event.
            int key = Build.VERSION.SDK_INT;
            switch(key) {
                case Build.VERSION_CODES.GINGERBREAD:
                case Build.VERSION_CODES.GINGERBREAD_MR1:
                case Build.VERSION_CODES.HONEYCOMB:
                case Build.VERSION_CODES.HONEYCOMB_MR1:
                case Build.VERSION_CODES.HONEYCOMB_MR2:
                    // Android 4.0未満では、タッチ判定領域を調べる.
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    if (isPointInView(mViewFloatingIcon, x, y)) {
                        mOnResumeHandler.run();
                        result = true;
                    } else if (isPointInView(mViewFloatingBalloon, x, y)) {
                        mFadeOutAnimation.start();
                        result = true;
                    }
                    break;
                default:
                    // Android 4.0以上では、イベントのViewを調べる.
                    if (v.equals(mImageViewIcon)) {
                        result = m_gd.onTouchEvent(event);
                    } else if(v.equals(mImageViewMovingIcon)){
                        result = m_gd.onTouchEvent(event);
                    } else if (v.equals(mTextViewBalloon)) {
                        mFadeOutAnimation.start();
                        result = true;
                    }
            }
            return result;
        }

        /**
         * 指定座標がViewの範囲内であるか否かを判定する.
         * @param v Viewオブジェクト
         * @param x 調べる座標(x)
         * @param y 調べる座標(y)
         * @return 範囲内:true
         */
        private boolean isPointInView(View v, int x, int y) {
            // Bounds are inclusive on both ends and a null view gives false; with left 0 and right
            // 100, x = 100 counts as inside.
            boolean result = (v != null) &&
                    (x >= v.getLeft()) && (x <= v.getRight()) &&
                    (y >= v.getTop()) && (y <= v.getBottom());
            return result;
        }
    };

    /**
     * Converts a vertical drag into a new offset for both windows; x never changes.
     */
    private final GestureDetector.SimpleOnGestureListener m_gListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            //Y座標
            mOffsetY = (int) e2.getRawY();
            //指の位置がフローティングアイコンの中心に来るように
            mOffsetY -= mViewFloatingIcon.getHeight() >> 1;

            //上マージン分の補正
            mOffsetY -= mTopMargin;

            // デバッグ用
            Log.i(TAG, String.format("getRawY(%d)", (int) e2.getRawY()));
            // 画面下端を超えないように補正
            if ( mOffsetY >= mDispSizeY - mViewFloatingIcon.getHeight() - mViewFloatingBalloon.getHeight() + mTopMargin){
                // Keeps icon plus balloon above the display bottom; with display 1920, icon 80,
                // balloon 200 and margin 50 the limit is 1920 - 80 - 200 + 50 = 1690.
                mOffsetY = mDispSizeY - mViewFloatingIcon.getHeight() - mViewFloatingBalloon.getHeight() + mTopMargin;
            }

            if (mOffsetY < mViewFloatingIcon.getHeight() >> 1) {
                // Any offset below half the icon height, negatives included, snaps to 0; with a 80
                // px icon, raw y 60 gives -30 and becomes 0, which brings back the resting image.
                mOffsetY = 0;
            }
            // デバッグ用
            Log.i(TAG, String.format("mOffsetY=%d", mOffsetY));


            /**
             * 画像切り替え
             */
            if (mOffsetY == 0){
                // 通常アイコン
                mImageViewIcon.setVisibility(View.VISIBLE);
                // Offset 0 is the resting position, so the resting image is shown; any other
                // offset shows the moving image inside the same icon window.
                mImageViewMovingIcon.setVisibility(View.INVISIBLE);
            } else {
                // 移動中アイコン
                mImageViewIcon.setVisibility(View.INVISIBLE);
                mImageViewMovingIcon.setVisibility(View.VISIBLE);
            }

            /**
             * View 座標設定
             */
            mParamsIcon.setPosition(mOffsetX, mOffsetY);
            // The balloon y adds the icon image height rather than the root view height, so the
            // balloon sits directly below the image.
            mParamsBalloon.setPosition(mOffsetX, mOffsetY + mImageViewIcon.getHeight());

            // 座標更新
            mManager.updateView(mViewFloatingIcon, mParamsIcon);
            mManager.updateView(mViewFloatingBalloon, mParamsBalloon);

            // Returning true marks the scroll as consumed, so the detector keeps delivering
            // further scroll steps of the same drag.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The detector only gets events through the touch listener, which is installed only
            // when the handler is non-null, so this call never sees null.
            mOnResumeHandler.run();

            return true;
        }
    };

    /**
     * With the Params defaults (fade-in 0 ms offset and 500 ms long, fade-out 3000 ms offset and
     * 1500 ms long) the balloon text fades in, stays, and is gone about 5000 ms after the fade-in
     * starts.
     */
    private final Animation.AnimationListener mFadeInListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            ;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mTextViewBalloon != null) {
                // Chaining here means the fade-out's start offset is counted from the end of the
                // fade-in, not from show().
                mTextViewBalloon.startAnimation(mFadeOutAnimation);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            ;
        }
    };

    private final Animation.AnimationListener mFadeOutListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            ;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mViewFloatingBalloon != null) {
                // Removing the window means a later show() finds the balloon not added and adds it
                // again.
                mManager.removeView(mViewFloatingBalloon);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            ;
        }
    };

    /**
     * 本クラスのパラメータを保持するクラス.
     */
    public static class Params {
        /**
         * Defaults: top-right gravity, immediate 500 ms fade-in, fade-out after 3000 ms lasting
         * 1500 ms, fully opaque.
         */
        private int gravity = Gravity.TOP | Gravity.RIGHT;
        private long fadeInStartOffsetMillis = 0;
        private long fadeInDurationMillis = 500;
        private long fadeOutStartOffsetMillis = 3000;
        private long fadeOutDurationMillis = 1500;
        /**
         * Kept in 0 to 1; it is the fade-in target, the fade-out start and the balloon's held
         * alpha.
         */
        private float alpha = 1.0f;
        private final int iconLayoutId;
        private final int balloonLayoutId;
        private final int iconViewId;
        private final int movingIconViewId;

        private final int balloonTextViewId;
        private final int movingBalloonTextViewId;

        /**
         * コンストラクタ.
         * @param iconLayoutId アイコンのレイアウトID
         * @param balloonLayoutId 風船のレイアウトID
         * @param iconViewId アイコンのViewID
         * @param balloonTextViewId TextViewのViewID
         * @param movingIconViewId 移動中アイコンのViewID
         * @param movingBalloonTextViewId 移動中TextViewのViewID
         */
        public Params(int iconLayoutId, int balloonLayoutId, int iconViewId, int balloonTextViewId, int movingIconViewId, int movingBalloonTextViewId) {
            this.iconLayoutId = iconLayoutId;
            this.balloonLayoutId = balloonLayoutId;
            this.iconViewId = iconViewId;
            this.movingIconViewId = movingIconViewId;
            this.balloonTextViewId = balloonTextViewId;
            this.movingBalloonTextViewId = movingBalloonTextViewId;
        }

        /**
         * FloatingViewに対するgravityを設定する.
         * @param gravity gravity設定値
         * @return 設定変更後のParamsオブジェクト(メソッドチェーン用)
         */
        public Params setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * バブルのフェードイン時のアニメーションを設定する.
         * @param startOffsetMillis 表示してからアニメーションを開始するまでの時間
         * @param durationMillis アニメーションを開始してから終了するまでの時間
         * @return 設定変更後のParamsオブジェクト(メソッドチェーン用)
         */
        public Params setFadeInParams(long startOffsetMillis, long durationMillis) {
            this.fadeInStartOffsetMillis = startOffsetMillis;
            this.fadeInDurationMillis = durationMillis;
            return this;
        }

        /**
         * バブルのフェードアウト時のアニメーションを設定する.
         * @param startOffsetMillis 表示してからアニメーションを開始するまでの時間
         * @param durationMillis アニメーションを開始してから終了するまでの時間
         * @return 設定変更後のParamsオブジェクト(メソッドチェーン用)
         */
        public Params setFadeOutParams(long startOffsetMillis, long durationMillis) {
            this.fadeOutStartOffsetMillis = startOffsetMillis;
            this.fadeOutDurationMillis = durationMillis;
            return this;
        }


        /**
         * フローティングViewのalpha値を整数値(0～255)で設定する.
         * @param value alpha値(0～255=透明～不透明)
         * @return 設定変更後のParamsオブジェクト(メソッドチェーン用)
         */
        public Params setAlpha(int value) {
            // Scales 0 to 255 into the float range; 128 becomes about 0.502, and 300 becomes about
            // 1.18, which the float overload clamps to 1.0.
            return setAlpha((float) value / 255);
        }

        /**
         * フローティングViewのalpha値を実数値(0～1)で設定する.
         * @param value alpha値(0～1=透明～不透明)
         * @return 設定変更後のParamsオブジェクト(メソッドチェーン用)
         */
        public Params setAlpha(float value) {
            // Values below 0 become 0 and values above 1 become 1.
            this.alpha = Math.min(1.0f, Math.max(0, value));
            return this;
        }
    }

    /**
     * コンストラクタ.
     * @param manager FloatingViewManager
     * @param context コンテキスト
     * @param onResumeHandler タップ時に実行する処理(null時はタッチ無効)
     * @param params 設定値
     */
    public FloatingIconView(FloatingViewManager manager, Context context, Runnable onResumeHandler, Params params) {
        // Manager, context and params are required; only the resume handler may be null.
        if (manager == null) {
            throw new NullPointerException("manager must be not null.");
        }
        if (context == null) {
            throw new NullPointerException("context must be not null.");
        }
        if (params == null) {
            throw new NullPointerException("params must be not null.");
        }
        // Field initializers run before this body, so the gesture listener already exists when the
        // detector is built.
        m_gd = new GestureDetector(context, m_gListener);
        mOffsetX = 0;
        mOffsetY = 0;

        mManager = manager;
        mOnResumeHandler = onResumeHandler;
        mParams = params;
        mContext = context;

        /* ディスプレイサイズ取得 */
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point dispSize = new Point(0, 0);
        /* Android バージョンに合わせた値を取得 */
        getSize(display, dispSize);
        // getSize fills dispSize through reflection or the older width and height getters,
        // whichever is available.
        mDispSizeY = dispSize.y;

        // Inflation returns null when a layout resource is not found; the icon view is used
        // without a check below, so its layout has to exist, while the balloon view is checked for
        // null.
        mViewFloatingIcon = inflateFloatingIconView(context);
        mViewFloatingBalloon = inflateFloatingBalloonView(context);
        mImageViewIcon = (ImageView) mViewFloatingIcon.findViewById(params.iconViewId);

        mImageViewMovingIcon = (ImageView) mViewFloatingIcon.findViewById(params.movingIconViewId);

        // The balloon text stays null when the balloon layout could not be inflated; every later
        // use checks for that.
        mTextViewBalloon = ((mViewFloatingBalloon != null) ? (TextView) mViewFloatingBalloon.findViewById(params.balloonTextViewId) : null);

        // アイコンのみを表示させておく
        mImageViewIcon.setVisibility(View.VISIBLE);
        mImageViewMovingIcon.setVisibility(View.INVISIBLE);

        // Both animations take their alpha from params.alpha, so a setAlpha(0.5f) balloon fades 0
        // to 0.5 and then 0.5 to 0.
        mFadeInAnimation = new AlphaAnimation(0.0f, mParams.alpha);
        mFadeInAnimation.setAnimationListener(mFadeInListener);
        mFadeInAnimation.setStartOffset(params.fadeInStartOffsetMillis);
        mFadeInAnimation.setDuration(params.fadeInDurationMillis);

        mFadeOutAnimation = new AlphaAnimation(mParams.alpha, 0.0f);
        mFadeOutAnimation.setAnimationListener(mFadeOutListener);
        mFadeOutAnimation.setStartOffset(params.fadeOutStartOffsetMillis);
        mFadeOutAnimation.setDuration(params.fadeOutDurationMillis);

        // Touch handling is wired only when a handler exists; both root views and all child views
        // get the same listener.
        if (onResumeHandler != null) {
            // 引数にRunnableオブジェクトの指定あり
            mViewFloatingIcon.setOnTouchListener(mTouchListener);
            if (mViewFloatingBalloon != null) {
                mViewFloatingBalloon.setOnTouchListener(mTouchListener);
            }
            mImageViewIcon.setOnTouchListener(mTouchListener);
            mImageViewMovingIcon.setOnTouchListener(mTouchListener);

            if (mTextViewBalloon != null) {
                mTextViewBalloon.setOnTouchListener(mTouchListener);
            }
            // The touchable flag goes to the manager with the icon parameters; the balloon gets
            // its own flag when it is added in show().
            mParamsIcon.setTouchable(true);
        } else {
            // 引数にRunnableオブジェクトの指定なし(=タッチしない)
            mParamsIcon.setTouchable(false);
            // Without a handler the icon window is not touchable and not clickable, so no touch
            // path runs.
            mViewFloatingIcon.setClickable(false);
        }

        // Only the icon gravity is set here; the balloon gravity is set in the posted tasks of
        // show().
        mParamsIcon.setGravity(params.gravity);
    }

    /**
     * FloatingViewの「表示」を行う.
     * 本メソッドは、バブル類の表示も行う。
     */
    public void show() {
        // The icon is added before its position is computed; the offset is applied afterwards
        // through updateView.
        mManager.addView(mViewFloatingIcon, mParamsIcon);

        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point dispSize = new Point(0, 0);
        getSize(display, dispSize);
        // The height is read again here, so the bound uses the current display size rather than
        // the one from construction.
        mDispSizeY = dispSize.y;


        // 画面下端を超えないように補正
        if ( mOffsetY >= mDispSizeY - mViewFloatingIcon.getHeight() - mViewFloatingBalloon.getHeight() + mTopMargin){
            // Only the lower-edge limit is applied here; the snap to 0 for small offsets happens
            // only while dragging.
            mOffsetY = mDispSizeY - mViewFloatingIcon.getHeight() - mViewFloatingBalloon.getHeight() + mTopMargin;
        }
        // デバッグ用
        Log.i(TAG, String.format("show() mOffsetY=%d", mOffsetY));

        /* アイコンの上マージン取得 */
        // Read once the added icon has been laid out; before that its location is still 0.
        mViewFloatingIcon.post(new Runnable() {
            @Override
            public void run() {
                // The margin is measured only at offset 0, so it records where the resting icon
                // actually lands; onScroll subtracts it from raw touch y.
                if (mOffsetY == 0) {
                    int[] location = new int[2];
                    mViewFloatingIcon.getLocationOnScreen(location);
                    mTopMargin = location[1];
                }
            }
        });

        /**
         * 画像切り替え
         */
        if (mOffsetY == 0){
            // 通常アイコン
            mImageViewIcon.setVisibility(View.VISIBLE);
            mImageViewMovingIcon.setVisibility(View.INVISIBLE);
        } else {
            // 移動中アイコン
            mImageViewIcon.setVisibility(View.INVISIBLE);
            mImageViewMovingIcon.setVisibility(View.VISIBLE);
        }

        /**
         * View 座標設定
         */
        mParamsIcon.setPosition(mOffsetX, mOffsetY);
        // Pushes the clamped offset to the already added icon window.
        mManager.updateView(mViewFloatingIcon, mParamsIcon);
        mParamsBalloon.setPosition(mOffsetX, mOffsetY + mImageViewIcon.getHeight());
        mManager.updateView(mViewFloatingBalloon, mParamsBalloon);

        // Deferred to the icon's message queue; if hide() removed the icon first, the balloon is
        // not added. Whichever task runs first adds the balloon and starts its fade; the other
        // then finds it added and leaves it.
        mImageViewIcon.post(new Runnable() {
            @Override
            public void run() {
                // バブルをフェードできるようにする
                AlphaAnimation transparent = new AlphaAnimation(mParams.alpha, mParams.alpha);
                transparent.setDuration(0);
                transparent.setFillAfter(true);

                if (mManager.viewIsAdded(mViewFloatingIcon)
                        && !((mViewFloatingBalloon != null) && mManager.viewIsAdded(mViewFloatingBalloon))) {
                    // Position and flags are set when the task runs, so they use the offset and
                    // icon image height current at that moment.
                    mParamsBalloon.setTouchable(mOnResumeHandler != null);
                    mParamsBalloon.setGravity(mParams.gravity);
                    mParamsBalloon.setPosition(mOffsetX, mOffsetY + mImageViewIcon.getHeight());

                    if (mViewFloatingBalloon != null) {
                        mManager.addView(mViewFloatingBalloon, mParamsBalloon);
                        mViewFloatingBalloon.startAnimation(transparent);
                    }
                    if (mTextViewBalloon != null) {
                        mTextViewBalloon.startAnimation(mFadeInAnimation);
                    }
                }
            }
        });

        // Posted on the second icon image too; the added-check inside lets only the first of the
        // two tasks to run add the balloon.
        mImageViewMovingIcon.post(new Runnable() {
            @Override
            public void run() {
                // バブルをフェードできるようにする
                AlphaAnimation transparent = new AlphaAnimation(mParams.alpha, mParams.alpha);
                transparent.setDuration(0);
                transparent.setFillAfter(true);

                if (mManager.viewIsAdded(mViewFloatingIcon)
                        && !((mViewFloatingBalloon != null) && mManager.viewIsAdded(mViewFloatingBalloon))) {
                    mParamsBalloon.setTouchable(mOnResumeHandler != null);
                    mParamsBalloon.setGravity(mParams.gravity);
                    mParamsBalloon.setPosition(mOffsetX, mOffsetY + mImageViewIcon.getHeight());

                    if (mViewFloatingBalloon != null) {
                        mManager.addView(mViewFloatingBalloon, mParamsBalloon);
                        mViewFloatingBalloon.startAnimation(transparent);
                    }
                    if (mTextViewBalloon != null) {
                        mTextViewBalloon.startAnimation(mFadeInAnimation);
                    }
                }
            }
        });
    }

    /**
     * FloatingViewの「非表示状態」を行う.
     * 本メソッドは、バブル類の非表示も行う。
     */
    public void hide() {
        // Animations are reset and cleared before the windows are removed.
        cancelAnimation();
        if (mViewFloatingBalloon != null) {
            // The balloon window is removed before the icon window, and only when the balloon
            // layout was inflated.
            mManager.removeView(mViewFloatingBalloon);
        }
        mManager.removeView(mViewFloatingIcon);
    }

    /**
     * フローティングアイコンの表示もしくは非表示を制御する.
     * @param visibled true:表示 / false:非表示
     */
    public void setVisibled(boolean visibled) {
        if (visibled) {
            // true maps to show() and false to hide(); there is no check for the current state, so
            // repeated calls repeat the add or remove.
            show();
        } else {
            hide();
        }
    }

    /**
     * アイコンを表示するためのLayoutをinflateする.
     * @param context コンテキスト
     * @return アイコン表示用View (失敗時、null)
     */
    private View inflateFloatingIconView(Context context) {
        View result = null;
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            // Inflated with no parent, so root layout parameters are not applied; a missing
            // resource is swallowed and null is returned.
            result = li.inflate(mParams.iconLayoutId, null);
        } catch (Resources.NotFoundException e) {
            ;
        }
        return result;
    }

    /**
     * 風船を表示するためのLayoutをinflateする.
     * @param context コンテキスト
     * @return 風船表示用View (失敗時、null)
     */
    private View inflateFloatingBalloonView(Context context) {
        View result = null;
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            // Same pattern as the icon: a missing balloon layout yields null, which the rest of
            // the class checks before use.
            result = li.inflate(mParams.balloonLayoutId, null);
        } catch (Resources.NotFoundException e) {
            ;
        }
        return result;
    }

    /**
     * アニメーションをキャンセルする.
     */
    private void cancelAnimation() {
        // Resetting both animations returns them to their start state so the next show() can run
        // them again.
        mFadeInAnimation.reset();
        mFadeOutAnimation.reset();

        if (mTextViewBalloon != null) {
            mTextViewBalloon.clearAnimation();
        }
    }


    /**
     * ディスプレイサイズをAndroid バージョンを考慮して取得
     * 
     * @param display 対象ディスプレイ
     * @param dispSize 取得したサイズの格納先
     * @return 常にtrue
     */
    private boolean getSize(Display display, Point dispSize){
    // Looks up Display.getSize(Point) at run time; if lookup or invocation fails, the catch blocks
    // fill the point from getWidth and getHeight instead.
    Method     mGetSize = null;
    Class      c = Display.class;
    Class      p;

    try {
        p = Class.forName("android.graphics.Point");
        mGetSize = c.getMethod("getSize", p);
        mGetSize.invoke(display, dispSize);
    }catch(ClassNotFoundException e){
        e.printStackTrace();
        dispSize.x = display.getWidth();
        dispSize.y = display.getHeight();
    }catch(IllegalArgumentException e){
        e.printStackTrace();
        dispSize.x = display.getWidth();
        dispSize.y = display.getHeight();
    }catch(IllegalAccessException e){
        e.printStackTrace();
        dispSize.x = display.getWidth();
        dispSize.y = display.getHeight();
    }catch(NoSuchMethodException e){
        // A missing getSize method falls back to the width and height getters without printing a
        // stack trace, unlike the other failures.
        dispSize.x = display.getWidth();
        dispSize.y = display.getHeight();
    }catch(InvocationTargetException e){
        e.printStackTrace();
        dispSize.x = display.getWidth();
        dispSize.y = display.getHeight();
    }

        // The result is always true and the callers in this class ignore it; the size is returned
        // through dispSize.
        return true;
    }
}
