/*
 * Adds to a paint view a dirty flag and a draw call, so that a redraw loop can skip frames with no
 * new strokes and clear the flag after drawing through the given translation matrix.
 */
package jp.co.telvezo.ore1.host.widget;

import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * PaintView が描く描画内容です。
 */
public interface IPaintViewCanvas extends IPaintView {
    boolean isDirty();
    void setDirty(boolean isDirty);
    void draw(Canvas canvas, Matrix translateMatrix);
}
