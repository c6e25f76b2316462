/*
 * Finds a resource id at run time by reflection on the nested classes of R, for code that holds a
 * resource's type and name only as strings; getId is the same lookup.
 */
package com.torvora.app.sjkh.common;

import android.util.Log;

import com.torvora.app.sjkh.R;

/**
 * Looks a resource up by its type and name in the module's own R, so the module's code can name
 * the layouts, views and pictures that the app provides.
 */
public class ResourceHelper {

	/**
	 * Returns the id of the resource, or 0 when R has no such type or name.
	 */
	public static int getResourceId(String type, String name) {
		try {
			// The nested class is named like R$layout, so type must be spelled as in R, such as
			// "layout", "id" or "drawable".
			Class<?> cls = Class.forName(R.class.getName() + "$" + type);
			return cls.getField(name).getInt(null);
		} catch (Exception e) {
			Log.e("ResourceHelper", "no resource " + type + "/" + name);
			// A missing class and a missing field both end here with 0, which no real resource
			// has, so callers must check for it.
			return 0;
		}
	}

	public static int getId(String type, String name) {
		return getResourceId(type, name);
	}
}
