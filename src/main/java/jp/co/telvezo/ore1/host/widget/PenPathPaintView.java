/*
 * Implements IPaintViewCanvas by drawing a PenPath with one Paint. By default the stroke is red, 5
 * wide and not anti-aliased. Pen calls are forwarded to the path, and the dirty flag is raised
 * only when the path accepts the call, so a poller such as PaintView redraws only after a change.
 * close, start, stop and clear all empty the path and mark it dirty so the empty state gets drawn.
 */
package jp.co.telvezo.ore1.host.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

public class PenPathPaintView implements IPaintViewCanvas {
    public static final int PEN_COLOR_DEFAULT = Color.RED;
    public static final int PEN_STROKE_WIDTH_DEFAULT = 5;
    public static final boolean ANTI_ALIAS_ENABLED_DEFAULT = false;
    private final PenPath mPath;
    private final Paint mPaint;
    private boolean mIsDirty = false;

    private static Paint createDefaultPaint() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(PEN_COLOR_DEFAULT);
        paint.setStrokeWidth(PEN_STROKE_WIDTH_DEFAULT);
        paint.setAntiAlias(ANTI_ALIAS_ENABLED_DEFAULT);
        return paint;
    }

    public PenPathPaintView(PenPath penPath, Paint paint) {
        if (penPath == null) { throw new IllegalArgumentException("penPath must be not null."); }
        if (paint == null) { throw new IllegalArgumentException("paint must be not null."); }
        this.mPath = penPath;
        this.mPaint = paint;
    }

    public PenPathPaintView(PenPath penPath) {
        this(penPath, createDefaultPaint());
    }

    public PenPath getPenPath() {
        return mPath;
    }

    public void clearDirty() {
        mIsDirty = false;
    }

    @Override
    public boolean close() {
        reset();
        return true;
    }

    @Override
    public boolean start() {
        reset();
        return true;
    }

    @Override
    public boolean stop() {
        reset();
        return true;
    }

    @Override
    public boolean press(int x, int y) {
        boolean ret = mPath.press(x, y);
        // The OR keeps the flag raised if an earlier change has not yet been drawn. A rejected
        // call never lowers it.
        mIsDirty |= ret;
        return ret;
    }

    @Override
    public boolean move(int x, int y) {
        boolean ret = mPath.move(x, y);
        mIsDirty |= ret;
        return ret;
    }

    @Override
    public boolean release(int x, int y) {
        boolean ret = mPath.release(x, y);
        mIsDirty |= ret;
        return ret;
    }

    @Override
    public boolean clear() {
        reset();
        return true;
    }

    @Override
    public boolean isDirty() {
        return mIsDirty;
    }

    @Override
    public void setDirty(boolean isDirty) {
        this.mIsDirty = isDirty;
    }

    /**
     * transform changes the stored path in place, so each translation builds up in the path's own
     * coordinates. With PaintView's matrix, this moves the stroke by the view's on-screen shift
     * since the last draw.
     */
    @Override
    public void draw(Canvas canvas, Matrix translateMatrix) {
        mPath.transform(translateMatrix);
        canvas.drawPath(mPath, mPaint);
    }

    /**
     * Marks dirty even when the path was already empty, so each of these calls causes one redraw.
     */
    private void reset() {
        mPath.reset();
        mIsDirty = true;
    }
}
