/*
 * Holds an id and a name fixed at construction, and a tag that callers may set or replace at any
 * time.
 */
package com.gallenia.libs.widget;

/**
 * @description: Tree leaf data item: an id, a name, and any other data in its tag.
 */
public class TreeItem {
	private int mId = 0;
	private String mName = null;
	private Object mTag = null;

	public TreeItem(int id, String name) {
		mId = id;
		mName = name;
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	public Object getTag() {
		return mTag;
	}
}
