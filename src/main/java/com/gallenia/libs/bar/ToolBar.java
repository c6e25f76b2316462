/*
 * Builds one view per BarMenu item into a LinearLayout that fills the bar, with dividers between
 * items when enabled. notifyBarSetChanged rebuilds all of them from the menu. setCurrentItem marks
 * one as selected and recolours its text. A separate slider view sits at the bar's bottom. Its
 * left edge is the slider position in items times the first item's width plus a divider. It is
 * placed again after every layout and whenever the position changes.
 */
package com.gallenia.libs.bar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallenia.libs.tangram.TangramNode;

import java.util.List;

/**
 * Tab bar: the items share the bar's length in one row (or column), one of them is current, and an
 * optional slider under the items marks the current one and follows a swipe between two items.
 */
public class ToolBar extends Bar {
    /**
     * Holds the item views and the divider views between them, so its children are not one-to-one
     * with menu items.
     */
    protected LinearLayout mContent = null;
    private View mSlider = null;
    /**
     * A positive value is the drawable's height; 0 or -1 means fall back to a share of the bar's
     * height.
     */
    private int mSliderHeight = 0;
    /**
     * Position of the slider in items: the current index plus the fraction of a swipe to the next.
     */
    private float mSliderPosition = 0;

    public ToolBar(Context context) {
        super(context);
        init();
    }

    public ToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ToolBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.HORIZONTAL);
        mContent.setGravity(Gravity.CENTER);
        // Fills the whole bar; subclasses may replace these parameters.
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Layout of one item in the content: an equal share of the bar.
     */
    protected LinearLayout.LayoutParams createItemParams() {
        if (mContent.getOrientation() == LinearLayout.VERTICAL) {
            // Weight 1 with a zero length on the main axis gives every item an equal share, e.g. 4
            // items in 400 px get 100 px each.
            return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        }
        return new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
    }

    private View createItemView(BarMenuItem item, int index) {
        LinearLayout.LayoutParams lp = createItemParams();
        if (item instanceof BarMenuTextItem) {
            return createTextItem((BarMenuTextItem) item, index, lp);
        } else if (item instanceof BarMenuImgItem) {
            return createImageItem((BarMenuImgItem) item, index, lp);
        } else if (item instanceof BarMenuCustomItem) {
            return createCustomItem((BarMenuCustomItem) item, index, lp);
        }
        // Item types other than text, image or custom produce no view, so they get no divider
        // either.
        return null;
    }

    private void addDividerIfNeeded() {
        // A divider goes before every added item except the first, so dividers only separate
        // items.
        if (mDividerEnabled && mContent.getChildCount() > 0) {
            LinearLayout.LayoutParams lp;
            if (mContent.getOrientation() == LinearLayout.VERTICAL) {
                lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mDividerWidth);
            } else {
                lp = new LinearLayout.LayoutParams(mDividerWidth, LayoutParams.MATCH_PARENT);
            }
            mContent.addView(createDivider(lp));
        }
    }

    /**
     * Rebuilds every item view from the menu; the current index stays if it is still in range.
     */
    @Override
    public void notifyBarSetChanged() {
        mContent.removeAllViews();
        List<BarMenuItem> items = mBarMenu.getItems();
        // Resets to the first item only when the menu shrank below the current index.
        if (mCurrIndex >= items.size()) {
            mCurrIndex = 0;
        }
        for (int i = 0; i < items.size(); i++) {
            View view = createItemView(items.get(i), i);
            if (view != null) {
                addDividerIfNeeded();
                mContent.addView(view);
            }
        }
        // Puts the slider on the current item once the new views are laid out.
        mSliderPosition = mCurrIndex;
        requestLayout();
    }

    /**
     * Makes the item at index the current one; an index out of range is ignored.
     */
    @Override
    public void setCurrentItem(int index) {
        List<BarMenuItem> items = mBarMenu.getItems();
        if (index < 0 || index >= items.size()) {
            return;
        }
        mCurrIndex = index;
        for (int i = 0; i < items.size(); i++) {
            View view = items.get(i).getItemView();
            if (view == null) {
                // Items whose view was never built are skipped.
                continue;
            }
            if (isItemSelectable()) {
                // Items are marked and recoloured only when the bar allows selection; the index
                // and slider move regardless.
                view.setSelected(i == index);
                if (view instanceof TextView && !(items.get(i) instanceof BarMenuCustomItem)) {
                    ((TextView) view).setTextColor(i == index ? mItemSelectedTextColor : mItemTextColor);
                }
            }
        }
        mSliderPosition = index;
        updateSlider();
    }

    /**
     * Moves the slider to the given fraction of the way from item index to the next one, as a
     * swipe between pages goes; the current item does not change.
     */
    public void setCurrentItem(int index, float offset) {
        // For example, index 1 and offset 0.25 place the slider a quarter of the way from item 1
        // to item 2.
        mSliderPosition = index + offset;
        updateSlider();
    }

    /**
     * Shows the slider with this drawable; its height is the drawable's own, or a tenth of the
     * bar when it has none.
     */
    public void setSliderBackgroundResource(int resId) {
        if (mSlider == null) {
            mSlider = new View(getContext());
            // Created once and reused; later calls only swap its drawable.
            addView(mSlider);
        }
        mSlider.setBackgroundResource(resId);
        android.graphics.drawable.Drawable d = mSlider.getBackground();
        // Drawables without an intrinsic size report -1, which selects the fallback height.
        mSliderHeight = d != null ? d.getIntrinsicHeight() : -1;
        requestLayout();
    }

    private void updateSlider() {
        if (mSlider == null || mBarMenu.getItemCount() == 0) {
            return;
        }
        View first = mBarMenu.getItem(0).getItemView();
        // Before the first layout, the first item has no width, so nothing is positioned yet;
        // onLayout retries.
        if (first == null || first.getWidth() == 0) {
            return;
        }
        int width = first.getWidth();
        // Fallback example: a 90 px bar gives 9 px. A 15 px bar gives max(1, 2) = 2 px.
        int height = mSliderHeight > 0 ? mSliderHeight : Math.max(getHeight() / 10, 2);
        // Assumes all items are as wide as the first, which the equal-weight layout provides.
        int step = width + (mDividerEnabled ? mDividerWidth : 0);
        // With width 100, divider 2 and position 1.5, left is the left padding plus 153.
        int left = getPaddingLeft() + (int) (mSliderPosition * step);
        // The slider's bottom sits on the bar's bottom padding.
        mSlider.layout(left, getHeight() - getPaddingBottom() - height, left + width,
                getHeight() - getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The base layout places the slider by its own parameters, so it is moved back to its
        // computed spot afterwards.
        updateSlider();
    }

    /**
     * Besides the Bar attributes: "direction" ("V" stacks the items), "gravity", and the divider
     * ("dividerEnabled", "dividerColor", "dividerWidth", "dividerResource").
     */
    @Override
    public void onApplyStyle(TangramNode styleNode) {
        super.onApplyStyle(styleNode);
        if (styleNode == null) {
            return;
        }
        // Only "V" and "H" change the orientation; other values keep the current one.
        if ("V".equals(styleNode.getAttribute("direction", null))) {
            mContent.setOrientation(LinearLayout.VERTICAL);
        } else if ("H".equals(styleNode.getAttribute("direction", null))) {
            mContent.setOrientation(LinearLayout.HORIZONTAL);
        }
        String gravity = styleNode.getAttribute("gravity", null);
        // Unrecognised gravity values keep the centred gravity set in init.
        if ("left".equals(gravity)) {
            mContent.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        } else if ("right".equals(gravity)) {
            mContent.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }
        // Each divider attribute falls back to the value already set, so a style can change just
        // one of them.
        mDividerEnabled = styleNode.getBooleanAttribute("dividerEnabled", mDividerEnabled);
        mDividerColor = styleNode.getColorAttribute(getContext(), "dividerColor", mDividerColor);
        mDividerWidth = (int) styleNode.getDimension2(getContext(), "dividerWidth", mDividerWidth);
        if (styleNode.hasAttribute("dividerResource")) {
            mDividerResource = styleNode.getResourceIdAttribute(getContext(), "dividerResource");
        }
        // A slider can also be switched on from the style.
        if (styleNode.hasAttribute("sliderResource")) {
            setSliderBackgroundResource(styleNode.getResourceIdAttribute(getContext(), "sliderResource"));
        }
    }
}
