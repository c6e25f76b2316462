/*
 * An ordered list of bar items that allows duplicates. getItems returns the live list itself, so
 * Bar and other callers read and change the same storage.
 */
package com.gallenia.libs.bar;

import java.util.ArrayList;
import java.util.List;

public class BarMenu {
    private List<BarMenuItem> mLstItems = new ArrayList<BarMenuItem>();

    public BarMenuItem addItem(BarMenuItem item) {
        mLstItems.add(item);
        return item;
    }

    public void addItems(List<BarMenuItem> item) {
        // A null list makes addAll throw NullPointerException.
        mLstItems.addAll(item);
    }

    public List<BarMenuItem> getItems() {
        return mLstItems;
    }
    public BarMenuItem getItem(int i){
        // Looks up by position and throws IndexOutOfBoundsException when i is out of range.
        return mLstItems.get(i);
    }

    public void clear() {
        mLstItems.clear();
    }

    /**
     * Returns the first item with a matching id, or null if none matches.
     */
    public BarMenuItem getItemById(int id) {
        BarMenuItem item = null;
        for (int i = 0; i < mLstItems.size(); i++) {
            item = mLstItems.get(i);
            if (item.getItemId() == id) {
                return item;
            }
        }
        return null;
    }

    public int getItemCount() {
        return mLstItems.size();
    }


}
