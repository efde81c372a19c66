/*
 * Keeps a WindowManager together with a list of the views added through this object, so that each
 * view is added at most once and only views it added can be updated or removed. addView turns
 * FloatingViewParams into WindowManager.LayoutParams and records the view only after the window
 * manager accepts it, and removeView drops the record only after the window manager lets it go.
 * Failures from the window manager come back as false rather than as exceptions; only null
 * arguments throw.
 */
package jp.co.telvezo.android.view.floating;

import android.view.View;
import android.view.WindowManager;

import java.util.LinkedList;

/**
 * <p>
 * フローティングViewをWindowManagerに追加・削除・更新します。
 * </p>
 */
public class FloatingViewManager {
    /**
     * WindowManager。
     */
    private final WindowManager mWM;

    /**
     * 追加したView。
     */
    private final LinkedList<View> mView;

    /**
     * コンストラクター。
     * @param windowManager Viewを管理するWindowManager。nullにはできない。
     * @exception NullPointerException windowManagerがnullの場合。
     */
    public FloatingViewManager(WindowManager windowManager) {
        // Checked once here so the other methods can use mWM without a null check, and so
        // getWindowManager never returns null.
        if (windowManager == null) {
            throw new NullPointerException("windowManager must be not null.");
        }

        mView = new LinkedList<View>();
        mWM = windowManager;
    }

    /**
     * 渡したViewが既にこのViewManagerのaddView()メソッドで追加されたものかを
     * 判定する。
     * @param view 判定したいView。
     * @return 渡したViewがこのViewManagerのaddView()メソッドで追加されたものならtrue、
     * それ以外はfalse。
     * @exception NullPointerException viewがnullの場合。
     */
    public boolean viewIsAdded(View view) {
        if (view == null) {
            throw new NullPointerException("view must be not null.");
        }
        // The list holds the views whose addView succeeded and whose removeView has not yet
        // succeeded, so this answers for this manager only, not for views added to the window
        // manager by other code.
        return mView.contains(view);
    }

    /**
     * 追加するViewをWindowManagerに追加する。
     * @param view WindowManagerに追加するView。
     * @param layoutParams WindowManagerに追加する際に、どのようなサイズや属性で追加をするかを定義したFloatingViewParamsのインスタンス。
     * @return trueなら追加された。
     * falseならviewが既にWindowManagerに登録されているか、WindowManagerに追加できなかった。
     * @exception NullPointerException viewまたはlayoutParamsがnullの場合。
     */
    public boolean addView(View view, FloatingViewParams layoutParams) {
        boolean result;

        if (view == null) {
            throw new NullPointerException("view must be not null.");
        }
        if (layoutParams == null) {
            throw new NullPointerException("params must be not null.");
        }

        // A view already in the list returns false without touching the window manager, so calling
        // addView twice with the same view still gives one window.
        if (mView.contains(view)) {
            result = false;
        } else {
            try {
                // The view is recorded only after mWM.addView returns; if it throws
                // IllegalStateException the list stays unchanged and the call returns false.
                mWM.addView(view, layoutParams.toLayoutParams());
                mView.add(view);
                result = true;
            } catch (IllegalStateException e) {
                result = false;
            }
        }

        return result;
    }

    /**
     * WindowManagerからViewを取り除く。
     * @param view WindowManagerから取り除くView。
     * @return trueなら取り除かれた。
     * falseならviewがWindowManagerに登録されていないか、WindowManagerから取り除けなかった。
     * @exception NullPointerException viewがnullの場合。
     */
    public boolean removeView(View view) {
        boolean result;

        if (view == null) {
            throw new NullPointerException("view must be not null.");
        }

        // Views not added through this manager are refused here without a call to the window
        // manager, which lets FloatingView's close task call removeView even when its view was
        // never added.
        if (!mView.contains(view)) {
            result = false;
        } else {
            try {
                // Same order as in addView: the record is dropped only after the window manager
                // removes the view, so a failed removal keeps it tracked and a retry still reaches
                // mWM.
                mWM.removeView(view);
                mView.remove(view);
                result = true;
            } catch (IllegalStateException e) {
                result = false;
            }
        }

        return result;
    }

    /**
     * 既にWindowManagerに登録されたViewのサイズや属性を更新する。
     * @param view 更新するView。
     * @param layoutParams viewのどのようなサイズや属性に更新をするかを定義したFloatingViewParamsのインスタンス。
     * @return trueなら更新された。
     * falseならviewがWindowManagerに追加されていないか、更新できなかった。
     * @exception NullPointerException viewまたはlayoutParamsがnullの場合。
     */
    public boolean updateView(View view, FloatingViewParams layoutParams) {
        boolean result;

        if (view == null) {
            throw new NullPointerException("view must be not null.");
        }
        if (layoutParams == null) {
            throw new NullPointerException("params must be not null.");
        }

        if (!mView.contains(view)) {
            result = false;
        } else {
            try {
                // The list is left unchanged; the params are converted afresh on each call, so
                // later changes to layoutParams reach the window only through another updateView.
                mWM.updateViewLayout(view, layoutParams.toLayoutParams());
                result = true;
            } catch (IllegalStateException e) {
                result = false;
            }
        }

        return result;
    }

    /**
     * このクラスのコンストラクターで定義されたWindowManagerを取得する。
     * @return このクラスのコンストラクターで定義されたWindowManagerのインスタンス。nullにはならない。
     */
    public WindowManager getWindowManager() {
        return mWM;
    }
}
