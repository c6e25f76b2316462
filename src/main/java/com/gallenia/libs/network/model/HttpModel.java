/*
 * Describes one HTTP request by method, server URL, character set and optional parameters, with
 * inherited cache, delay and repeat settings, and can travel through a Parcel or Java
 * serialization. writeToParcel and the Parcel constructor share a fixed field order ending in a
 * presence byte, after which the parameters follow only when that byte is 1. A new instance
 * defaults to GET (0), an empty URL and UTF-8.
 */
package com.gallenia.libs.network.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class HttpModel extends AbstractModel implements Parcelable, Serializable{

	private static final long serialVersionUID = 1707420773845919705L;
	
	public static final Parcelable.Creator<HttpModel> CREATOR = new Parcelable.Creator<HttpModel>() {
		@Override
		public HttpModel createFromParcel(Parcel in) {
			return new HttpModel(in);
		}
		
		@Override
		public HttpModel[] newArray(int size) {
			return new HttpModel[size];
		}
	};
	
	public static final int GET   = 0;
	public static final int POST  = 1;
	
	/**Http请求方式get或post*/
	private int 		mRequestMethod = 0;
	/**Http服务器地址*/
	private String		mSourceUrl = "";
	/**字符编码 gbk utf-8*/
	private String      mCharSet = "UTF-8";
	/**Http请求参数*/
	private HttpModelParams  mRequestParams = null;

	public HttpModel(){
		super();
	}
	
	public HttpModel(String inSourceUrl){
		super();
		this.mSourceUrl = inSourceUrl;
	}
	
	/**
	 * Reads fields in exactly writeToParcel's order; a presence byte of 0 leaves mRequestParams
	 * null.
	 */
	public HttpModel(Parcel in){
		mRequestMethod = in.readInt();
		mCacheType     = in.readInt();
		mSourceUrl     = in.readString();
		mCharSet       = in.readString();
		mDelayedTime   = in.readInt();
		mRepeatTimes   = in.readInt();
		boolean isHasParams = in.readByte() != 0;
		if(isHasParams){
			// HttpModelParams' class loader is passed so the nested Parcelable's class can be
			// resolved.
			mRequestParams = in.readParcelable(HttpModelParams.class.getClassLoader());
		}
	}
	
	public void setRequestParams(HttpModelParams inParams){
		this.mRequestParams = inParams;
	}
	
	public HttpModelParams getRequestParams(){
		return this.mRequestParams;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getSourceUrl(){
		return mSourceUrl;
	}
	
	/**
	 * setMethod accepts any int, so a value other than GET or POST makes both this and
	 * isPostMethod false.
	 */
	public boolean isGetMethod(){
		return (mRequestMethod == GET);
	}
	
	public boolean isPostMethod(){
		return (mRequestMethod == POST);
	}
	
	public void setMethod(int inRequestMethod){
		this.mRequestMethod = inRequestMethod;
	}
	
	public void setSourceUrl(String inSourceUrl){
		this.mSourceUrl = inSourceUrl;
	}
	
	public void setCharSet(String inCharSet){
		this.mCharSet = inCharSet;
	}
	
	public String getCharSet(){
		return this.mCharSet;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mRequestMethod);
		dest.writeInt(mCacheType);
		dest.writeString(mSourceUrl);
		dest.writeString(mCharSet);
		dest.writeInt(mDelayedTime);
		dest.writeInt(mRepeatTimes);
		// This flag tells the Parcel constructor whether a nested parameters object follows;
		// without it the reader could not tell.
		boolean justDecided = (mRequestParams == null ? false : true);
		dest.writeByte((byte) (justDecided ? 1 : 0));
		if (justDecided) {
			dest.writeParcelable(mRequestParams, flags);
		}
	}
}
