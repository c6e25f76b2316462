/*
 * Gives the window-space centre and padded size of an on-screen view, passed in directly or looked
 * up by resource id in an activity. When the view is null, for example when the id lookup found
 * nothing, the centre is (0, 0) and each size is 200.
 */
package com.gallenia.libs.guide.target;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

/**
 * 从View获取目标信息
 */

public class ViewTarget implements Target {

    private final View mView;

    public ViewTarget(View view) {
        mView = view;
    }

    public ViewTarget(int resId, Activity activity) {
        mView = activity.findViewById(resId);
    }

    @Override
    public Point getPoint() {
        if (mView == null) {
            return new Point();
        }
        int[] locations = new int[2];
        mView.getLocationInWindow(locations);

        // Uses the laid-out size for the centre, while the width and height below use the measured
        // size.
        int point_x = locations[0] + mView.getWidth() / 2;
        int point_y = locations[1] + mView.getHeight() / 2;
        return new Point(point_x, point_y);
    }

    @Override
    public int getTargetWidth() {
        // The extra 10 pixels give 5 of padding per side, matching the canvas target.
        return mView != null ? mView.getMeasuredWidth() + 10 : 200;
    }

    @Override
    public int getTargetHeight() {
        return mView != null ? mView.getMeasuredHeight() + 10 : 200;
    }
}
