/*
 * Describes a data request by a request type and an input/output kind, plus the cache, delay and
 * repeat settings it inherits, and lets it travel through a Parcel or Java serialization. The
 * Parcel constructor reads five ints in the same order writeToParcel writes them, so both must
 * change together. The cache key extends the parent's key with the request type, so models
 * differing only there get distinct keys.
 */
package com.gallenia.libs.network.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class DataModel extends AbstractModel implements Parcelable, Serializable {

	private static final long serialVersionUID = 1707420773845919705L;
	protected static final String Tag = DataModel.class.getSimpleName();
	
	/**
	 * Android uses this to rebuild instances from a Parcel; it delegates to the protected Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<DataModel> CREATOR = new Parcelable.Creator<DataModel>() {
		@Override
		public DataModel createFromParcel(Parcel in) {
			return new DataModel(in);
		}
		
		@Override
		public DataModel[] newArray(int size) {
			return new DataModel[size];
		}
	};
	
	/**
	 * 标记数据输入输出类型为Datastream
	 */
	public static final int DATA_IOTYPE_DS = 0;
	/**
	 * 标记数据输入输出类型为LoaderBitmap
	 */
	public static final int DATA_IOTYPE_LB = 1;
	
	/**
	 * 数据请求type
	 */
	private int 		   mRequestType = 0;
	
	/**
	 * 数据输入输出类型
	 */
	public  int			   mDataIOType  = DATA_IOTYPE_DS;
	
	public DataModel(int inRequestType){
		super();
		mRequestType = inRequestType;
	}
	
	/**
	 * Order must match writeToParcel: request type, IO type, cache type, delay, repeat count;
	 * reordering either side shifts every later field.
	 */
	protected DataModel(Parcel in){
		mRequestType = in.readInt();
		mDataIOType	 = in.readInt();
		mCacheType   = in.readInt();
		mDelayedTime = in.readInt();
		mRepeatTimes = in.readInt();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mRequestType);
		dest.writeInt(mDataIOType);
		dest.writeInt(mCacheType);
		dest.writeInt(mDelayedTime);
		dest.writeInt(mRepeatTimes);
	}
	
	public int getRequestType() {
		return mRequestType;
	}

	public void setRequestType(int inRequestType) {
		this.mRequestType = inRequestType;
	}
	
	/**
	 * Only exact equality is checked, so an IO type other than 0 or 1 makes both this and
	 * isDataFromDS false.
	 */
	public boolean isDataFromLB(){
		return (mDataIOType == DATA_IOTYPE_LB);
	}
	
	public boolean isDataFromDS(){
		return (mDataIOType == DATA_IOTYPE_DS);
	}
	
	@Override
	public String getCacheKey() {
		StringBuilder cacheKey = new StringBuilder(super.getCacheKey());
		// For a parent key K and request type 3 the result is "K requestType -> 3".
		cacheKey.append(" requestType -> ").append(getRequestType());
		return cacheKey.toString();
	}
}
