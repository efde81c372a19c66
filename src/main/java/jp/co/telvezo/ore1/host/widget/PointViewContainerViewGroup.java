/*
 * Places marker views in a ViewGroup at screen coordinates by laying each child out directly,
 * relative to the group's on-screen origin. fromActivity uses the activity's content view as the
 * group. Views are added invisible and positioned in a posted task, once their width and height
 * are available from layout, and are then made visible.
 */
package jp.co.telvezo.ore1.host.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class PointViewContainerViewGroup implements PointViewContainer {
    private final int[] mOffset = new int[]{0, 0};
    private final ViewGroup mViewGroup;
    private int mOffsetX = 0;
    private int mOffsetY = 0;

    public static PointViewContainerViewGroup fromActivity(Activity activity) {
        if (activity == null) { throw new IllegalArgumentException("activity must be not null."); }
        return new PointViewContainerViewGroup((ViewGroup)
                activity.findViewById(android.R.id.content));
    }

    public PointViewContainerViewGroup(ViewGroup viewGroup) {
        if (viewGroup == null) { throw new IllegalArgumentException("viewGroup must be not null."); }
        this.mViewGroup = viewGroup;
    }

    @Override
    public boolean viewIsAdded(View view) {
        // Compares by identity against direct children only, scanning the whole child list.
        for (int i = 0, c = mViewGroup.getChildCount(); i < c; i++) {
            if (mViewGroup.getChildAt(i) == view) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean addView(final View view, final int x, final int y) {
        // Kept hidden until the posted task has placed it.
        view.setVisibility(View.INVISIBLE);
        mViewGroup.addView(view);
        // Returns the result of post; the view is sized and moved in that later task, not here.
        return view.post(new Runnable() {
            @Override
            public void run() {
                moveView(view, x, y);
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Example: the group is at screen (0,48), the point is (100,200) and the view is 20×30, giving
     * layout(100,152,120,182). The offset is read again on every call, so a moved group is
     * handled.
     */
    @Override
    public boolean moveView(View view, int x, int y) {
        // Reads the group's current screen position into mOffsetX and mOffsetY for the subtraction
        // below.
        updateOffset();
        final int l = x - mOffsetX;
        final int t = y - mOffsetY;
        final int r = l + view.getWidth();
        final int b = t + view.getHeight();

        view.layout(l, t, r, b);
        return true;
    }

    @Override
    public boolean removeView(View view) {
        mViewGroup.removeView(view);
        return true;
    }

    private void updateOffset() {
        mViewGroup.getLocationOnScreen(mOffset);
        mOffsetX = mOffset[0];
        mOffsetY = mOffset[1];
    }
}
