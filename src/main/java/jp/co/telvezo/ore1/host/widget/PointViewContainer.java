/*
 * Interface for where pointer views are placed. FloatingPointView implements it by passing each
 * call to FloatingViewManager, with screen positions measured from the top left.
 */
package jp.co.telvezo.ore1.host.widget;

import android.view.View;

/**
 * ポイント表示の View を座標指定で置く先です。
 */
public interface PointViewContainer {
    boolean viewIsAdded(View view);
    boolean addView(View view, int x, int y);
    boolean moveView(View view, int x, int y);
    boolean removeView(View view);
}
