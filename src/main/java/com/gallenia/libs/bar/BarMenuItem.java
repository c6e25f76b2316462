/*
 * One title or tab bar entry. Subclasses carry the text or image, while the bar binds the built
 * view and reads position, visibility and background when laying it out.
 */
package com.gallenia.libs.bar;

import android.view.View;

/**
 * One entry of a BarMenu: its id, the view the bar built for it, the container a TitleBar puts it
 * in ("left", "center" or "right") and its own background.
 */
public class BarMenuItem {
    protected int mItemId = 0;
    protected View mItemView = null;
    /**
     * Pages pass "left", "center" or "right"; null until set.
     */
    protected String mItemPosition = null;
    /**
     * Only a getter is offered here, so this stays VISIBLE unless a subclass changes it.
     */
    protected int mItemVisibility = View.VISIBLE;
    /**
     * 0 means no background resource has been set.
     */
    protected int mItemBackgroundResource = 0;
    protected int mItemBackgroundColor = 0;

    public int getItemId() {
        return this.mItemId;
    }

    /**
     * The view is bound by the bar when it builds the item; null before that.
     */
    public View getItemView() {
        return this.mItemView;
    }

    public void setItemView(View view) {
        // ToolBar.setCurrentItem skips entries whose view is still null.
        this.mItemView = view;
    }

    public String getItemPosition() {
        return this.mItemPosition;
    }

    public void setItemPosition(String position) {
        this.mItemPosition = position;
    }

    public int getItemVisibility() {
        return this.mItemVisibility;
    }

    public int getItemBackgroundResource() {
        return this.mItemBackgroundResource;
    }

    public void setItemBackgroundResource(int resId) {
        this.mItemBackgroundResource = resId;
    }

    public int getItemBackgroundColor() {
        return this.mItemBackgroundColor;
    }

    public void setItemBackgroundColor(int color) {
        this.mItemBackgroundColor = color;
    }
}
