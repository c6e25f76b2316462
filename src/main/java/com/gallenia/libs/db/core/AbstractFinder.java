/*
 * Base type for stored records, carrying the integer id that DBFinder.delete passes to its helper.
 */
package com.gallenia.libs.db.core;

public abstract class AbstractFinder {
    public final static String _ID = "_id";

    protected int _id;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

}
