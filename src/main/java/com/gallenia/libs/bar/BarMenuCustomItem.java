/*
 * A bar item that carries a view supplied by the caller, which Bar puts in place of a view it
 * would build, plus a stored fill flag. The one-argument constructor leaves the view null until
 * setCustomView is called.
 */
package com.gallenia.libs.bar;

import android.view.View;

public class BarMenuCustomItem extends BarMenuItem {
    private View mCustomView = null;
    private boolean mIsFill = false;

    public BarMenuCustomItem(int itemId) {
        this.mItemId = itemId;
    }

    public BarMenuCustomItem(int id, View view) {
        this.mItemId = id;
        this.mCustomView = view;
    }

    public void setCustomView(View view) {
        this.mCustomView = view;
    }

    public View getCustomView() {
        return this.mCustomView;
    }

    public void setFill(boolean fill) {
        this.mIsFill = fill;
    }

    public boolean isFill() {
        return mIsFill;
    }
}
