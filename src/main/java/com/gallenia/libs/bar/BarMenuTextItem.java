/*
 * A labelled item with an optional text size and colour of its own. A size of -1 or a colour of 0
 * means unset, so Bar uses its defaults instead.
 */
package com.gallenia.libs.bar;

import android.widget.TextView;

public class BarMenuTextItem extends BarMenuItem {
    protected String mItemName = null;

    public BarMenuTextItem() {
    }

    public BarMenuTextItem(int itemId, String itemName) {
        this.mItemId = itemId;
        this.mItemName = itemName;
    }

    public String getItemName() {
        return this.mItemName;
    }

    public void setItemName(String itemName) {
        this.mItemName = itemName;
    }

    /**
     * The result is cast to TextView, so setting some other View type makes this throw
     * ClassCastException.
     */
    @Override
    public TextView getItemView() {
        return (TextView) this.mItemView;
    }

    /**
     * Read as pixels by Bar; a value of 0 or less makes Bar use its own text size.
     */
    private int mTextSize = -1;

    public void setTextSize(int textSize) {
        this.mTextSize = textSize;
    }

    public int getTextSize() {
        return this.mTextSize;
    }
    /**
     * Bar uses this only when item selection is turned off.
     */
    private int mTextColor=0;
    public void setTextColor(int color){
        mTextColor=color;
    }
    public int getTextColor(){
        return mTextColor;
    }
}
