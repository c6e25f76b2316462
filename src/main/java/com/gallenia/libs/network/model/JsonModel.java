/*
 * An HttpModel that also records in clazz the class name of the JsonData type meant to hold the
 * response. Its parcel layout appends clazz after the inherited fields, so the super call must
 * come first both when writing and when reading.
 */
package com.gallenia.libs.network.model;

import android.os.Parcel;
import android.os.Parcelable;

public class JsonModel extends HttpModel {

	private static final long serialVersionUID = -5578298539928665054L;
	
	public static final Parcelable.Creator<JsonModel> CREATOR = new Parcelable.Creator<JsonModel>() {
		@Override
		public JsonModel createFromParcel(Parcel in) {
			return new JsonModel(in);
		}
		
		@Override
		public JsonModel[] newArray(int size) {
			return new JsonModel[size];
		}
	};
	
	/**存放JsonData的类路径*/
	public String clazz = "";
	
	public JsonModel(){
		super();
	}
	
	public JsonModel(String inSourceUrl){
		super(inSourceUrl);
	}
	
	public JsonModel(Parcel in){
		super(in);
		clazz = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(clazz);
	}
}
