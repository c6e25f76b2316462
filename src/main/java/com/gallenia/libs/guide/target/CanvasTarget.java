/*
 * Describes a rectangular target given in a parent view's coordinates. It pads the rectangle by 5
 * pixels on each side and reports its centre in window coordinates, plus its padded size. The
 * RectF constructor truncates each edge to an int.
 */
package com.gallenia.libs.guide.target;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public class CanvasTarget implements Target {

    private int mLeft = 0, mRight = 0, mTop = 0, mBottom = 0;
    private View mParentView = null;

    public CanvasTarget(Rect rect, View view) {
        mLeft = rect.left;
        mRight = rect.right;
        mTop = rect.top;
        mBottom = rect.bottom;
        mParentView = view;
    }

    public CanvasTarget(RectF rect, View view) {
        mLeft = (int) rect.left;
        mRight = (int) rect.right;
        mTop = (int) rect.top;
        mBottom = (int) rect.bottom;
        mParentView = view;
    }

    @Override
    public Point getPoint() {
        int[] locations = new int[2];
        mParentView.getLocationInWindow(locations);

        // Adds the parent's window offset, the rect's left edge and half the padded width, then
        // removes the 5-pixel pad; e.g. left 20, right 80 and parent at x 100 give 100 + 20 + 35 -
        // 5 = 150, the true centre.
        int point_x = locations[0] + mLeft + (getTargetWidth() / 2) - 5;
        int point_y = locations[1] + mTop + (getTargetHeight() / 2) - 5;
        return new Point(point_x, point_y);
    }

    @Override
    public int getTargetWidth() {
        // Pads by 5 pixels per side, so a 60-wide rect reports 70.
        return mRight - mLeft + 10;
    }

    @Override
    public int getTargetHeight() {
        return mBottom - mTop + 10;
    }
}
