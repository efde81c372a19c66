/*
 * Draws the operator's pen strokes in a full-screen overlay. Input calls go to a PenPathPaintView,
 * which keeps the strokes in a PenPath. The overlay's root holds a PaintView that redraws from
 * that canvas every mUpdateIntervalMillis. Lifecycle calls reach the canvas first and reach the
 * FloatingView base only if the canvas call succeeded.
 */
package jp.co.telvezo.ore1.host.widget;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.co.telvezo.android.view.floating.FloatingView;
import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.android.view.floating.FloatingViewParams;

/**
 * 画面全体に重ねるペン描画です。線は PenPath に溜め、PaintView が更新間隔ごとに描き直します。
 */
public class FloatingPaintViewBitmapCanvas extends FloatingView implements IPaintView {

    /**
     * Shared between the input methods, which add to the path, and the PaintView created in
     * createView, which draws it.
     */
    private final PenPathPaintView mCanvas;
    private final long mUpdateIntervalMillis;

    public FloatingPaintViewBitmapCanvas(FloatingViewManager manager, Context context, Handler handler,
                                         int color, int strokeWidth, boolean antiAlias,
                                         long updateIntervalMillis) {
        super(context, manager, handler);
        // A STROKE style paint draws only the outlines of path segments, without filling them,
        // using the given colour, width and anti-aliasing.
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(antiAlias);
        mCanvas = new PenPathPaintView(new PenPath(), paint);
        // createView reads mCanvas and mUpdateIntervalMillis, so both are assigned before setup()
        // runs.
        mUpdateIntervalMillis = updateIntervalMillis;
        setup();
    }

    @Override
    protected View createView(Context context) {
        FrameLayout root = new FrameLayout(context);
        new PaintView(context, mCanvas, mUpdateIntervalMillis).attach(root);
        return root;
    }

    @Override
    protected FloatingViewParams createViewParams() {
        // Anchored at the top left and sized MATCH_PARENT in both directions, so stroke
        // coordinates line up with screen coordinates across the whole display.
        return new FloatingViewParams().setGravity(Gravity.LEFT | Gravity.TOP).setNoLimitAllowed(true)
                .setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public boolean start() {
        // && short-circuits, so the overlay is started only if the canvas started. stop and close
        // below follow the same rule, so a false result from the canvas leaves the base overlay
        // unchanged.
        return mCanvas.start() && super.start();
    }

    @Override
    public boolean stop() {
        return mCanvas.stop() && super.stop();
    }

    @Override
    public boolean close() {
        return mCanvas.close() && super.close();
    }

    @Override
    public boolean press(int x, int y) { return mCanvas.press(x, y); }

    @Override
    public boolean move(int x, int y) { return mCanvas.move(x, y); }

    @Override
    public boolean release(int x, int y) { return mCanvas.release(x, y); }

    @Override
    public boolean clear() { return mCanvas.clear(); }
}
