package jp.co.telvezo.android.view.floating;

import android.content.Context;
import android.os.Handler;
import android.view.View;

/**
 * <p>フローティングViewを管理します。
 * </p>
 */
public abstract class FloatingView {
    /**
     * コンストラクタ用の引数・Activityなど。
     */
    private final Context mContext;

    /**
     * コンストラクタ用の引数・Viewの表示管理を行う。
     */
    private final FloatingViewManager mManager;

    /**
     * コンストラクタ用の引数・メインスレッド用ハンドラー。
     */
    private final Handler mHandler;

    /**
     * 追加するView。
     */
    private View mView;

    /**
     * {@link #close()}メソッドを呼び出すとtrue。
     * 呼び出さない限りfalse。
     */
    private boolean mClosed;

    /**
     * {@link #start()}メソッドを呼び出すとtrue。
     * 呼び出さない限りfalse。
     */
    private boolean mStarted;

    /**
     * コンストラクター。
     * @param context Activityなど。
     * @param manager View管理用のFloatingViewManager。
     * @param handler メインスレッド用のハンドラー。
     * @param doSetup trueならば追加するViewをWindowManagerに追加する。
     * @exception NullPointerException context、manager、handlerのいずれかがnullの場合。
     */
    public FloatingView(Context context,
                        FloatingViewManager manager,
                        Handler handler,
                        boolean doSetup) {
        // Arguments are checked before any field is set, so a null argument throws before setup()
        // can post anything.
        if (context == null) {
            throw new NullPointerException("context must be not null.");
        }
        if (manager == null) {
            throw new NullPointerException("manager must be not null.");
        }
        if (handler == null) {
            throw new NullPointerException("handler must be not null.");
        }

        mView = null;
        mClosed = false;
        mStarted = false;

        mContext = context;
        mManager = manager;
        mHandler = handler;

        // setup() only posts a task. The view is created and added later on the handler's thread,
        // so mView stays null until that task has run.
        if (doSetup) {
            setup();
        }
    }

    /**
     * コンストラクター。
     * @param context Activityなど。
     * @param manager View管理用のFloatingViewManager。
     * @param handler メインスレッド用のハンドラー。
     * @exception NullPointerException context、manager、handlerのいずれかがnullの場合。
     */
    public FloatingView(Context context,
                        FloatingViewManager manager,
                        Handler handler) {
        this(context, manager, handler, false);
    }

    /**
     * Viewを作成し、非表示の状態で追加するタスク。
     */
    private final Runnable mSetupTask = new Runnable() {
        // Runs on the handler's thread. The view is added hidden, and only start() makes it
        // visible.
        public void run() {
            // ビュー作成、ビジビリティ非表示で追加
            mView = createView(mContext);
            mView.setVisibility(View.GONE);
            mManager.addView(mView, createViewParams());
        }
    };

    /**
     * Viewを取り除くタスク。
     */
    private final Runnable mCloseTask = new Runnable() {
        public void run() {
            // Without setup() no view was created, and there is nothing to remove. The manager
            // returns false rather than throwing if this view was never added through it.
            if (mView != null) {
                mManager.removeView(mView);
            }
        }
    };

    /**
     * Viewを表示するタスク。
     */
    private final Runnable mStartTask = new Runnable() {
        public void run() {
            mView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Viewを非表示にするタスク。
     */
    private final Runnable mStopTask = new Runnable() {
        public void run() {
            mView.setVisibility(View.GONE);
        }
    };

    /**
     * メインスレッドでViewをWindowManagerから取り除く。
     * @return trueならViewを取り除くタスクをポストした。
     * falseならメインスレッドでViewを操作するタスクをポストできないか、既に閉じられているため変化なし。
     */
    public boolean close() {
        boolean result;

        // Once closed, the instance refuses every later close, start and stop. mClosed is set only
        // when the post succeeds, so a failed post leaves the instance open and the call can be
        // retried.
        if (mClosed || !mHandler.post(mCloseTask)) {
            result = false;
        } else {
            // このインスタンスを閉じる。
            mClosed = true;
            result = true;
        }

        return result;
    }

    /**
     * メインスレッドで再び見えるようにする。
     * @return trueなら再び見えるようにする。
     * falseなら閉じているor既に開始しているため変化なし。
     */
    public boolean start() {
        boolean result;

        // mStarted changes on the calling thread as soon as the task is posted, not when the view
        // actually becomes visible.
        if (mClosed || mStarted || !mHandler.post(mStartTask)) {
            result = false;
        } else {
            // このインスタンスを開始する。
            mStarted = true;
            result = true;
        }

        return result;
    }

    /**
     * メインスレッドで消すようにする。
     * @return trueなら見えなくなる。
     * falseなら閉じている or まだ開始してないため変化なし。
     */
    public boolean stop() {
        boolean result;

        // stop is refused before start, so start and stop must alternate. A repeated stop returns
        // false and posts nothing.
        if (mClosed || !mStarted || !mHandler.post(mStopTask)) {
            result = false;
        } else {
            // このインスタンスを停止する。
            mStarted = false;
            result = true;
        }

        return result;
    }

    /**
     * メインスレッドで追加するViewをWindowManagerに追加する。
     * 追加したViewの具体的な位置はcreateViewParams()で定義されたものをWindowManagerに適用して決める。
     */
    protected void setup() {
        // ビュー作成と追加を行うタスクをポストする。
        mHandler.post(mSetupTask);
    }

    /**
     * 使用しているAndroid Context (Activityなど)。
     * @return 使用しているAndroid Context。
     */
    protected Context getContext() {
        return mContext;
    }

    /**
     * 表示するViewを作成する。
     * @param context UIの表示に必要なAndroid Context (Activityなど)。
     * @return 表示するViewのインスタンス。nullにはできない。
     */
    protected abstract View createView(Context context);

    /**
     * 作成されたViewを画面上のどの位置にどのように表示させるかを定義するFloatingViewParamsを作成する。
     * 例えば座標(100,100)に出すためには次の様にする。<br>
     * FloatingViewParams params = new FloatingViewParams();<br>
     * params.setPosition(100, 100);<br>
     * return params<br>
     * @return Viewを画面上に表示する際に位置やサイズ、回転等をカスタマイズするFloatingViewParamsのインスタンス。nullにはできない。
     */
    protected abstract FloatingViewParams createViewParams();
}
