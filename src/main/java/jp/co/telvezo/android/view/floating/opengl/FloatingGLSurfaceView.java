package jp.co.telvezo.android.view.floating.opengl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.View;

import jp.co.telvezo.android.view.floating.FloatingView;
import jp.co.telvezo.android.view.floating.FloatingViewManager;

/**
 * <p>
 * OpenGLのSurfaceViewを使ったフローティングViewです。
 * </p>
 */
public abstract class FloatingGLSurfaceView extends FloatingView {
    /**
     * コンストラクター。
     * @param context Activityなど。
     * @param manager View管理用のFloatingViewManager。
     * @param handler メインスレッド用のハンドラー。
     * @exception NullPointerException context、manager、handlerのいずれかがnullの場合。
     */
    public FloatingGLSurfaceView(Context context, FloatingViewManager manager, Handler handler) {
        super(context, manager, handler);
    }

    /**
     * コンストラクター。
     * @param context Activityなど。
     * @param manager View管理用のFloatingViewManager。
     * @param handler メインスレッド用のハンドラー。
     * @param doSetup trueならば追加するViewをWindowManagerに追加する。
     * @exception NullPointerException context、manager、handlerのいずれかがnullの場合。
     */
    public FloatingGLSurfaceView(Context context, FloatingViewManager manager, Handler handler,
                                 boolean doSetup) {
        super(context, manager, handler, doSetup);
    }

    /**
     * 表示するViewを作成する。
     * @param context UIの表示に必要なAndroid Context (Activityなど)。
     * @return 表示するViewのインスタンス。nullにはできない。
     */
    @Override
    protected View createView(Context context) {
        // The view is built from the context held by the base class.
        final GLSurfaceView view = new GLSurfaceView(getContext());
        // This asks for 8 bits each of red, green, blue and alpha, a 16-bit depth buffer and no
        // stencil. The alpha channel and the translucent surface format below let content behind
        // the overlay show through. The chooser has to be set before setRenderer.
        view.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        view.setRenderer(createRenderer());
        view.getHolder().setFormat(PixelFormat.TRANSLUCENT);

        return view;
    }

    /**
     * GLSurfaceViewに適用するrendererを作成する。
     * @return 構成に適用するGLSurfaceView.Rendererのインスタンス。null不可。
     */
    protected abstract GLSurfaceView.Renderer createRenderer();
}
