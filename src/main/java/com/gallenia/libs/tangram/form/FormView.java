/*
 * A LinearLayout marker that keeps its own list of FormItems for lookup by id or tag, and takes
 * padding and background from a TangramNode style. The list is separate from the layout's
 * children: addItem only records the item and does not attach it as a child.
 */
package com.gallenia.libs.tangram.form;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.gallenia.libs.tangram.TangramNode;
import com.gallenia.libs.tangram.marker.Marker;

import java.util.ArrayList;
import java.util.List;

public class FormView extends LinearLayout implements Marker {

    private List<FormItem> mLstItems = new ArrayList<FormItem>();

    public FormView(Context context) {
        super(context);
    }

    public FormView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Null items are ignored; duplicates are kept, and lookups return the first match.
     */
    public void addItem(FormItem item) {
        if (item != null) {
            mLstItems.add(item);
        }
    }

    public FormItem getItem(int id) {
        FormItem item = null;
        for (int i = 0; i < mLstItems.size(); i++) {
            item = mLstItems.get(i);
            if (id == item.getId()) {
                break;
            }
            item = null;
        }
        return item;
    }

    /**
     * The tag must be non-null, since equals is called on it; items whose tag is null never match.
     */
    public FormItem getItem(String tag) {
        FormItem item = null;
        for (int i = 0; i < mLstItems.size(); i++) {
            item = mLstItems.get(i);
            if (tag.equals(item.getTag())) {
                break;
            }
            item = null;
        }
        return item;
    }

    /**
     * Padding values are cast to int, so fractions are dropped, and each side defaults to 0 when
     * absent. A backgroundResource wins over backgroundColor; with neither, the background is left
     * as is, and a null style changes nothing.
     */
    @Override
    public void onApplyStyle(TangramNode style) {
        if (style != null) {
            int paddingLeft = (int) style.getDimension2(getContext(), "paddingLeft", 0.0F);
            int paddingRight = (int) style.getDimension2(getContext(), "paddingRight", 0.0F);
            int paddingTop = (int) style.getDimension2(getContext(), "paddingTop", 0.0F);
            int paddingBottom = (int) style.getDimension2(getContext(), "paddingBottom", 0.0F);
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            if (style.hasAttribute("backgroundResource")) {
                int resId = style.getResourceIdAttribute(getContext(), "backgroundResource");
                setBackgroundResource(resId);
            } else if (style.hasAttribute("backgroundColor")) {
                int bgColor = style.getColorAttribute(getContext(), "backgroundColor", 0);
                setBackgroundColor(bgColor);
            }
        }
    }
}
