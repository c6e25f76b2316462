/*
 * Centres a group of wrap-content items in the bar instead of stretching them across it. It reuses
 * ToolBar's item building, current-item handling and slider, and only changes the content's layout
 * parameters and the size of each item. It also exposes the group's background and padding.
 */
package com.gallenia.libs.bar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Navigation bar: a group of items centred in the bar, each as wide as its content, one of them
 * current (the segments of a title, or the dots under a picture carousel). The group can have its
 * own background and padding.
 */
public class NavigateBar extends ToolBar {

    public NavigateBar(Context context) {
        super(context);
        // Runs after ToolBar's constructor has created mContent, which it then re-parameters.
        init();
    }

    public NavigateBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NavigateBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Replaces ToolBar's match-parent layout with a wrap-content box centred in the bar.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mContent.setLayoutParams(lp);
    }

    @Override
    protected LinearLayout.LayoutParams createItemParams() {
        // Each item keeps its natural size, instead of the equal weighted share ToolBar gives.
        return new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public void setContentBackgroundResource(int resId) {
        mContent.setBackgroundResource(resId);
    }

    public void setContentPadding(int left, int top, int right, int bottom) {
        mContent.setPadding(left, top, right, bottom);
    }
}
