/*
 * Forwards every PointViewContainer call to a target that can be replaced, so a PointView can be
 * built before the real container is available. When no target is set, each call does nothing and
 * returns false.
 */
package jp.co.telvezo.ore1.host.widget;

import android.view.View;

public class PointViewContainerProxy implements PointViewContainer {
    private PointViewContainer mContainer;

    public PointViewContainerProxy() {
        this(null);
    }

    public PointViewContainerProxy(PointViewContainer container) {
        setContainer(container);
    }

    /**
     * Accepts null, which makes every later call return false until a target is set again.
     */
    public void setContainer(PointViewContainer container) {
        this.mContainer = container;
    }

    @Override
    public boolean viewIsAdded(View view) {
        return (mContainer == null) ? false : mContainer.viewIsAdded(view);
    }

    @Override
    public boolean addView(View view, int x, int y) {
        return (mContainer == null) ? false : mContainer.addView(view, x, y);
    }

    @Override
    public boolean moveView(View view, int x, int y) {
        return (mContainer == null) ? false : mContainer.moveView(view, x, y);
    }

    @Override
    public boolean removeView(View view) {
        return (mContainer == null) ? false : mContainer.removeView(view);
    }
}
