/*
 * Holds a JSON response together with the URL it came from, and lets it pass between Android
 * components as a Parcelable or through Java serialization. Subclasses supply parseJsonData to
 * turn the text into their own fields. The Parcel constructor reads the source URL and then the
 * JSON text, which is the same order writeToParcel writes them.
 */
package com.gallenia.libs.network.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public abstract class JsonData implements Parcelable, Serializable{

	private static final long serialVersionUID = -1907602670431419240L;
	private String mSourceUrl = "";
	private String mJsonString = "";
	
	public JsonData() {
		super();
	}
	
	public JsonData(Parcel inParcel) {
		mSourceUrl  = inParcel.readString();
		mJsonString = inParcel.readString();
	}

	public JsonData(String inJsonString){
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getSourceUrl() {
		return mSourceUrl;
	}

	public void setSourceUrl(String inSourceUrl) {
		this.mSourceUrl = inSourceUrl;
	}
	
	/**
	 * 设置json数据
	 * @param inJsonString
	 */
	public void setJsonString(String inJsonString) {
		this.mJsonString = inJsonString;
	}
	
	public String getJsonString() {
		return mJsonString;
	}
	
	public abstract void parseJsonData(String inJsonString);

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mSourceUrl);
		dest.writeString(mJsonString);
	}
}
