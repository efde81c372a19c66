/*
 * Shows the operator's pointer mark as an overlay. It adapts FloatingViewManager to the
 * PointViewContainer interface and gives all IPointView calls to a PointView. The container places
 * each view at an absolute position from the top left, with a fixed alpha applied on every add and
 * move.
 */
package jp.co.telvezo.ore1.host.widget;

import android.os.Handler;
import android.view.Gravity;
import android.view.View;

import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.android.view.floating.FloatingViewParams;

/**
 * 画面の上に重ねて表示するポイント表示です。views[form] を (x, y) に置きます。
 */
public class FloatingPointView implements IPointView {

    private final PointView mPointView;

    public FloatingPointView(final FloatingViewManager manager, Handler handler, final float alpha,
                             long updateIntervalMillis, View[] views) {
        // Each method of this container maps one-to-one onto a FloatingViewManager call, so
        // PointView decides when views are added, moved or removed.
        PointViewContainer container = new PointViewContainer() {
            private FloatingViewParams params(int x, int y) {
                // New parameters are built on every add and move, so the captured alpha is applied
                // each time the view is placed.
                return new FloatingViewParams().setGravity(Gravity.LEFT | Gravity.TOP)
                        .setNoLimitAllowed(true).setPosition(x, y).setAlpha(alpha);
            }

            @Override
            public boolean viewIsAdded(View view) {
                return manager.viewIsAdded(view);
            }

            @Override
            public boolean addView(View view, int x, int y) {
                return manager.addView(view, params(x, y));
            }

            @Override
            public boolean moveView(View view, int x, int y) {
                return manager.updateView(view, params(x, y));
            }

            @Override
            public boolean removeView(View view) {
                return manager.removeView(view);
            }
        };
        // The views array and update interval go to PointView as given. Which view index a form
        // selects is up to PointView.
        mPointView = new PointView(container, views, handler, updateIntervalMillis);
    }

    @Override
    public boolean start() { return mPointView.start(); }

    @Override
    public boolean stop() { return mPointView.stop(); }

    @Override
    public boolean show(int form, int x, int y) { return mPointView.show(form, x, y); }

    @Override
    public boolean hide() { return mPointView.hide(); }

    @Override
    public boolean move(int x, int y) { return mPointView.move(x, y); }
}
