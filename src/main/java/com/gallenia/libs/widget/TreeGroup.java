package com.gallenia.libs.widget;

/**
 * @description: Tree Group data item.
 *               @Save other data except for [id] and [name].
 */
public class TreeGroup extends TreeChild {
	
	public TreeGroup(int id, String name) {
		super(id, name);
	}
}
