/*
 * An item shown as an image resource. The view is stored as a plain View, so getItemView throws
 * ClassCastException unless an ImageView was set, as createImageItem does.
 */
package com.gallenia.libs.bar;

import android.widget.ImageView;

public class BarMenuImgItem extends BarMenuItem {
    private int mItemImg = 0;

    public BarMenuImgItem(int itemId, int iconResid) {
        this.mItemId = itemId;
        this.mItemImg = iconResid;
    }

    public int getItemImg() {
        return this.mItemImg;
    }

    @Override
    public ImageView getItemView() {
        return (ImageView) this.mItemView;
    }
}
