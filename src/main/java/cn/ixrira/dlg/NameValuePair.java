/*
 * Holds a name, a text value and a color for the value, all fixed at construction and read through
 * getters; the color stays black unless the three-argument constructor supplies one.
 */
package cn.ixrira.dlg;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

public class NameValuePair implements Parcelable {

	// 名称
	private String mName = null;

	// 值
	private String mValue = null;

	// 值颜色
	private int mColor = Color.BLACK;

	public NameValuePair(String name, String value) {
		mName = name;
		mValue = value;
	}

	public NameValuePair(String name, String value, int color) {
		mName = name;
		mValue = value;
		mColor = color;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

	public int getColor() {
		return mColor;
	}

}
