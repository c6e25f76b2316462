/*
 * Bar is a RelativeLayout that keeps an ordered BarMenu of items and builds one child view per
 * item: a TextView for text and icon items, an ImageView for image items, or the caller's own view
 * for custom items. Text colour, text size, padding, divider and selection settings live in fields
 * shared by all items; setters and onApplyStyle change them, and the create methods read them when
 * they build a view. Each create method links its view back to the item with setItemView, so
 * notifyItemSetChanged can later restyle the views in place. A click on a text or image view, like
 * performItemClick, first calls setCurrentItem and then tells the registered listener.
 */
package com.gallenia.libs.bar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallenia.libs.tangram.TangramNode;
import com.gallenia.libs.tangram.marker.Marker;
import com.gallenia.libs.utils.BitmapUtils;

import java.util.List;

public class Bar extends RelativeLayout implements Marker {
    /**
     * Item paddings go onto each text and image view as it is built; notifyItemSetChanged does not
     * apply them again.
     */
    protected int mItemPaddingLeft = 0;
    protected int mItemPaddingTop = 0;
    protected int mItemPaddingRight = 0;
    protected int mItemPaddingBottom = 0;

    protected int mItemSelectedTextColor = Color.BLACK;
    protected int mItemTextColor = Color.GRAY;
    /**
     * Used as a pixel size, because every setTextSize call in this class passes
     * TypedValue.COMPLEX_UNIT_PX.
     */
    protected float mItemTextSize = 14;
    protected BarMenu mBarMenu = new BarMenu();
    /**
     * Position of the selected item in the menu list, not an item id; it is compared with the loop
     * or click index.
     */
    protected int mCurrIndex = 0;
    /**
     * When false, text items take their own colour, or else mItemTextColor, and no view is marked
     * selected.
     */
    private boolean mItemSelectable = true;

    protected int mDividerColor = Color.GRAY;
    /**
     * A value of 0 means no resource is set, so createDivider falls back to mDividerColor.
     */
    protected int mDividerResource = 0;
    protected int mDividerWidth = 1;
    protected boolean mDividerEnabled = false;
    protected OnBarMenuSelectedListener mBarMenuSelectedListener = null;

    public Bar(Context context) {
        super(context);
    }

    public Bar(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public Bar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * Gets the list position and the item after a click or performItemClick; setCurrentItem has
     * already run by then.
     */
    public interface OnBarMenuSelectedListener {
        public void onItemSelected(int index, BarMenuItem item);
    }

    /**
     * Changes only the fields, so views that already exist keep their old padding.
     */
    public void setItemPaddings(int left, int top, int right, int bottom) {
        this.mItemPaddingLeft = left;
        this.mItemPaddingTop = top;
        this.mItemPaddingRight = right;
        this.mItemPaddingBottom = bottom;

    }

    public void setItemSelectedTextColor(int color) {
        this.mItemSelectedTextColor = color;

    }

    public void setItemTextColor(int color) {
        this.mItemTextColor = color;

    }

    /**
     * The int is stored in a float field and later used as pixels, so 14 means 14 px, not 14 sp.
     */
    public void setItemTextSize(int size) {
        this.mItemTextSize = size;
    }

    public void setItemSelectable(boolean selectable) {
        this.mItemSelectable = selectable;
    }

    public boolean isItemSelectable() {
        return this.mItemSelectable;
    }


    /**
     * The caller supplies the layout params, so this method sets no divider size; a non-zero
     * mDividerResource wins over mDividerColor.
     */
    protected View createDivider(LinearLayout.LayoutParams lp) {
        View divider;
        divider = new View(this.getContext());
        divider.setLayoutParams(lp);

        if (mDividerResource != 0) divider.setBackgroundResource(mDividerResource);
        else divider.setBackgroundColor(mDividerColor);

        return divider;
    }

    /**
     * Builds the TextView for text and icon items at list position i and wires up its click.
     * Per-item values count as unset at their sentinels: 0 for background and colour, and a size
     * of 0 or less.
     */
    protected TextView createTextItem(final BarMenuTextItem textItem, final int i, LinearLayout.LayoutParams lp) {
        TextView ret;

        ret = new TextView(this.getContext());
        // Linking the view to the item lets notifyItemSetChanged and getItemView reach it later.
        textItem.setItemView(ret);

        ret.setLayoutParams(lp);
        ret.setText(textItem.getItemName());
        ret.setVisibility(textItem.getItemVisibility());
        ret.setPadding(mItemPaddingLeft, mItemPaddingTop, mItemPaddingRight,
                mItemPaddingBottom);

        // A resource wins over a colour. Because 0 means unset, a fully transparent colour (0)
        // can't be given here, and the view keeps its default background.
        if (textItem.getItemBackgroundResource() != 0) {
            ret.setBackgroundResource(textItem.getItemBackgroundResource());
        } else if (textItem.getItemBackgroundColor() != 0) {
            ret.setBackgroundColor(textItem.getItemBackgroundColor());
        }

        //如果是带图标的
        if (textItem instanceof BarMenuIconItem) {

            BarMenuIconItem tempItem = (BarMenuIconItem) textItem;

            String iconPosition = tempItem.getIconPosition();
            int iconRes = tempItem.getIcon();


            // Only these four exact strings place the icon; any other position, or null, leaves
            // the text without a drawable. An icon id of 0 also draws nothing.
            if ("left".equals(iconPosition)) {
                ret.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
            } else if ("top".equals(iconPosition)) {
                ret.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
            } else if ("right".equals(iconPosition)) {
                ret.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconRes, 0);
            } else if ("bottom".equals(iconPosition)) {
                ret.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, iconRes);
            }

        }
        // Example: with mCurrIndex = 1, the view at i = 1 gets mItemSelectedTextColor and is
        // marked selected, and all other views get mItemTextColor. The item's own colour counts
        // only when selection is off.
        if (this.isItemSelectable()) {
            if (i == mCurrIndex) ret.setTextColor(mItemSelectedTextColor);
            else ret.setTextColor(mItemTextColor);

            ret.setSelected(i == mCurrIndex);
        } else {
            if (textItem.getTextColor() != 0) ret.setTextColor(textItem.getTextColor());
            else ret.setTextColor(mItemTextColor);
        }
        ret.setGravity(Gravity.CENTER);

        // The item's size defaults to -1, which fails this test, so mItemTextSize is used; a size
        // of 20 gives 20 px.
        if (textItem.getTextSize() > 0) {
            ret.setTextSize(TypedValue.COMPLEX_UNIT_PX, textItem.getTextSize());
        } else {
            ret.setTextSize(TypedValue.COMPLEX_UNIT_PX, mItemTextSize);

        }
        // Position i is captured when the view is built. If items are later added or removed, a
        // click still reports this old position.
        ret.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int index = i;
                Bar.this.setCurrentItem(index);
                if (mBarMenuSelectedListener != null) {
                    mBarMenuSelectedListener.onItemSelected(index, textItem);
                }
            }
        });

        return ret;
    }

    /**
     * Builds the ImageView for an image item. It sets selection state only while selection is on
     * and never sets a text colour.
     */
    protected ImageView createImageItem(final BarMenuImgItem imgItem, final int i, LinearLayout.LayoutParams lp) {
        ImageView ret;
        ret = new ImageView(this.getContext());
        imgItem.setItemView(ret);

        ret.setLayoutParams(lp);
        ret.setVisibility(imgItem.getItemVisibility());
        if (this.isItemSelectable()) {
            ret.setSelected(i == mCurrIndex);
        }

        if (imgItem.getItemBackgroundResource() != 0) {
            ret.setBackgroundResource(imgItem.getItemBackgroundResource());
        } else if (imgItem.getItemBackgroundColor() != 0) {
            ret.setBackgroundColor(imgItem.getItemBackgroundColor());
        }
        // If loading the resource directly throws OutOfMemoryError, it tries again with a bitmap
        // read through BitmapUtils.
        try {
            ret.setImageResource(imgItem.getItemImg());
        } catch (OutOfMemoryError tr) {
            tr.printStackTrace();
            ret.setImageBitmap(BitmapUtils.readBitmapFromResource(getContext(),
                    imgItem.getItemImg()));
        }
        ret.setPadding(mItemPaddingLeft, mItemPaddingTop, mItemPaddingRight,
                mItemPaddingBottom);

        ret.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int index = i;
                Bar.this.setCurrentItem(index);
                if (mBarMenuSelectedListener != null) {
                    mBarMenuSelectedListener.onItemSelected(index, imgItem);
                }
            }
        });

        return ret;
    }

    /**
     * Uses the item's own view rather than building one, so getCustomView must not return null. No
     * click listener is attached, so custom items never call setCurrentItem or the listener.
     */
    protected View createCustomItem(BarMenuCustomItem customItem, int i, LinearLayout.LayoutParams lp) {
        View customView;
        customView = customItem.getCustomView();
        customItem.setItemView(customView);
        // The caller's own layout params are kept; lp is applied only when the view has none.
        if (customView.getLayoutParams() == null) {
            customView.setLayoutParams(lp);
        }

        if (customItem.getItemBackgroundResource() != 0) {
            customView.setBackgroundResource(customItem.getItemBackgroundResource());
        } else if (customItem.getItemBackgroundColor() != 0) {
            customView.setBackgroundColor(customItem.getItemBackgroundColor());
        }

        return customView;
    }

    protected void setCurrentItem(int index) {

    }

    public void setDividerColor(int color) {
        mDividerColor = color;
    }

    public void setDividerResource(int resId) {
        mDividerResource = resId;
    }

    public void setDividerWidth(int dividerWidth) {
        mDividerWidth = dividerWidth;
    }

    public void setDividerEnabled(boolean enabled) {
        mDividerEnabled = enabled;
    }

    public boolean isDividerEnabled() {
        return mDividerEnabled;
    }

    public int getCurrentItem() {
        return mCurrIndex;
    }

    /**
     * Only adds the item to the menu; no view is built here.
     */
    public BarMenuItem addMenuItem(BarMenuItem item) {
        return mBarMenu.addItem(item);
    }

    public void addMenuItems(List<BarMenuItem> item) {
        mBarMenu.addItems(item);
    }

    public void addMenuItemNow(BarMenuItem item) {

    }

    public void addMenuItemNow(BarMenuItem item, int position) {

    }

    public BarMenu getBarMenu() {
        return mBarMenu;
    }

    /**
     * Acts like a user click at this list position, running setCurrentItem and then the listener.
     * With a listener set, an index outside the list makes get throw IndexOutOfBoundsException.
     */
    public void performItemClick(int index) {
        final List<BarMenuItem> menuItems = mBarMenu
                .getItems();
        int idx = index;
        this.setCurrentItem(idx);
        if (mBarMenuSelectedListener != null) {
            mBarMenuSelectedListener.onItemSelected(idx, menuItems.get(idx));
        }

    }

    public void setOnBarMenuSelectedListener(
            OnBarMenuSelectedListener listenser) {
        this.mBarMenuSelectedListener = listenser;
    }

    public void notifyBarSetChanged() {

    }

    /**
     * Restyles views that already exist from the current fields and item data, without rebuilding
     * them. Padding and per-item text size and colour are not applied again here.
     */
    public void notifyItemSetChanged() {
        List<BarMenuItem> lstItems = this.getBarMenu().getItems();
        for (int index = 0; index < lstItems.size(); index++) {
            BarMenuItem item = lstItems.get(index);

            // Each item must already have a view, set through setItemView as the create methods
            // do; a null view would fail on the next call.
            View itemView = item.getItemView();

            int backgroundResource = item.getItemBackgroundResource();
            int backgroundColor = item.getItemBackgroundColor();

            // When both values are 0, the view keeps whatever background it already had.
            if (backgroundResource != 0) {
                itemView.setBackgroundResource(backgroundResource);
            } else if (backgroundColor != 0) {
                itemView.setBackgroundColor(backgroundColor);
            }

            // BarMenuIconItem extends BarMenuTextItem, so it must be tested first; otherwise icon
            // items would fall into the text-only branch and their icons would not be refreshed.
            if (item instanceof BarMenuIconItem) {
                BarMenuIconItem tmp = (BarMenuIconItem) item;
                View view = tmp.getItemView();
                TextView textView;
                if (view instanceof TextView) {
                    textView = (TextView) view;
                } else {
                    continue;
                }

                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mItemTextSize);

                textView.setText(tmp.getItemName());
                if (mCurrIndex == index
                        && this.isItemSelectable()) {
                    textView.setTextColor(mItemSelectedTextColor);
                } else {
                    textView.setTextColor(mItemTextColor);
                }

                String iconPosition = tmp.getIconPosition();
                int iconRes = tmp.getIcon();

                if ("left".equals(iconPosition)) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
                } else if ("top".equals(iconPosition)) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
                } else if ("right".equals(iconPosition)) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconRes, 0);
                } else if ("bottom".equals(iconPosition)) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, iconRes);
                }
            } else if (item instanceof BarMenuTextItem) {
                BarMenuTextItem tmp = (BarMenuTextItem) item;
                View view = tmp.getItemView();
                TextView textView;
                if (view instanceof TextView) {
                    textView = (TextView) view;
                } else {
                    continue;
                }
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mItemTextSize);
                textView.setText(tmp.getItemName());
                if (mCurrIndex == index
                        && this.isItemSelectable()) {
                    textView.setTextColor(mItemSelectedTextColor);
                } else {
                    textView.setTextColor(mItemTextColor);
                }
            }
        }
    }

    public int getItemCount() {
        return mBarMenu.getItems().size();
    }

    /**
     * The argument is an item id, not a position. A linear search returns the first match, or null
     * when no item has that id.
     */
    public BarMenuItem getItem(int itemId) {
        BarMenuItem menuItem = null;
        List<BarMenuItem> menuItems = mBarMenu.getItems();

        for (int i = 0; i < menuItems.size(); i++) {
            if (itemId == menuItems.get(i).getItemId()) {
                menuItem = menuItems.get(i);
                break;
            }
        }

        return menuItem;
    }    public void clearBarMenu(){
        // Sets the selection back to position 0 so the next menu starts from its first item.
        mBarMenu.clear();
        mCurrIndex=0;
    }

    /**
     * A null node does nothing. Each item attribute falls back to the current field, so missing
     * attributes keep earlier settings.
     */
    public void onApplyStyle(TangramNode styleNode) {
        if(styleNode==null) return;

        mItemTextColor = (styleNode.getColorAttribute(this.getContext(), "itemTextColor", mItemTextColor));
        mItemSelectedTextColor = (styleNode.getColorAttribute(this.getContext(), "itemSelectedTextColor", mItemSelectedTextColor));
        mItemTextSize=(styleNode.getDimension2(this.getContext(), "itemTextSize",mItemTextSize));
        // Casting to int drops the fraction, so a dimension of 10.7 becomes 10 px of padding.
        mItemPaddingLeft=(int)(styleNode.getDimension2(this.getContext(), "itemPaddingLeft", mItemPaddingLeft));
        mItemPaddingRight=(int)(styleNode.getDimension2(this.getContext(), "itemPaddingRight", mItemPaddingRight));
        mItemPaddingTop=(int)(styleNode.getDimension2(this.getContext(), "itemPaddingTop", mItemPaddingTop));
        mItemPaddingBottom=(int)(styleNode.getDimension2(this.getContext(), "itemPaddingBottom", mItemPaddingBottom));
        mItemSelectable=(styleNode.getBooleanAttribute("itemSelectable", mItemSelectable));

        // A background resource wins over a background colour; with neither attribute, the bar's
        // background is left alone.
        if (styleNode.hasAttribute("backgroundResource")) {
            this.setBackgroundResource(styleNode.getResourceIdAttribute(getContext(), "backgroundResource"));
        } else if (styleNode.hasAttribute("backgroundColor")) {
            this.setBackgroundColor(styleNode.getColorAttribute(this.getContext(), "backgroundColor", 0));
        }

        // Unlike the item fields, these fall back to 0, so applying a style without padding
        // attributes clears any padding set earlier.
        this.setPadding((int)styleNode.getDimension2(getContext(), "paddingLeft", 0),
                (int)styleNode.getDimension2(getContext(), "paddingTop", 0),
                (int)styleNode.getDimension2(getContext(), "paddingRight", 0),
                (int)styleNode.getDimension2(getContext(), "paddingBottom", 0));
    }
}
