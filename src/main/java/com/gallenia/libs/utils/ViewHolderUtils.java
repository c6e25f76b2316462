/*
 * Caches child-view lookups on a parent view. The first get for an id calls findViewById and
 * stores the result in a SparseArray kept as the parent's tag; later calls return the stored view.
 */
package com.gallenia.libs.utils;

import android.util.SparseArray;
import android.view.View;

/**
 * view节流利器
 */
public class ViewHolderUtils {

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View view, int id) {
        // The parent's tag must be unset or already this cache, as any other tag object makes this
        // cast fail.
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray<View>();
            view.setTag(viewHolder);
        }
        View childView = viewHolder.get(id);
        if (childView == null) {
            childView = view.findViewById(id);
            viewHolder.put(id, childView);
        }
        return (T) childView;
    }
}
