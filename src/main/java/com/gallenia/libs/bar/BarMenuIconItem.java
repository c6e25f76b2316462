/*
 * A text item that also carries an icon resource and an icon position. Bar matches the position
 * against "left", "top", "right" and "bottom", and the default is "top". The two-argument
 * constructor leaves the icon at 0, which draws nothing.
 */
package com.gallenia.libs.bar;

public class BarMenuIconItem extends BarMenuTextItem {
    protected String mIconPosition="top";
    protected int mIconResId = 0;

    public BarMenuIconItem(int itemId, String itemName) {
        super(itemId, itemName);
    }

    public BarMenuIconItem(int itemId, String iconPosition, String itemName, int iconResid) {
        this.mItemName = itemName;
        this.mIconResId = iconResid;
        this.mItemId = itemId;
        this.mIconPosition=iconPosition;
    }


    public int getIcon() {
        return this.mIconResId;
    }
    /**
     * Position and icon are set together, and both are used again by notifyItemSetChanged.
     */
    public void setIcon(String iconPosition,int iconResId){
        this.mIconResId=iconResId;
        this.mIconPosition=iconPosition;
    }
    public String getIconPosition(){
        return this.mIconPosition;
    }
}
