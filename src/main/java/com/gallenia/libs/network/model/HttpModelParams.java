/*
 * Collects string request parameters in a map. It renders them either as name/value pairs or as a
 * URL query string. Values added as objects are stored through toString. The whole map is written
 * to a Parcel and read back into the freshly created map by the Parcel constructor.
 */
package com.gallenia.libs.network.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HttpModelParams implements Parcelable,Serializable {

	private static final long serialVersionUID = -5758656876986487808L;

	public static final Parcelable.Creator<HttpModelParams> CREATOR = new Parcelable.Creator<HttpModelParams>() {
		@Override
		public HttpModelParams createFromParcel(Parcel in) {
			return new HttpModelParams(in);
		}

		@Override
		public HttpModelParams[] newArray(int size) {
			return new HttpModelParams[size];
		}
	};

	/**
	 * A HashMap, so the order of pairs in every to* method is unspecified, and adding an existing
	 * key replaces its value.
	 */
	private Map<String, String> mParamPairs = new HashMap<String, String>();

	public HttpModelParams() {
		super();
	}

	
	public HttpModelParams(Parcel in) {
		// readMap fills the existing map, so the field initializer must have created it before
		// this body runs.
		in.readMap(mParamPairs, String.class.getClassLoader());
	}
	
	public void clear(){
		mParamPairs.clear();
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Returns the live field itself, so changes made through it show up in later conversions.
	 */
	public Map<String,String> getParams(){
		return mParamPairs;
	}
	
	public String getParam(String inKey){
		return mParamPairs.get(inKey);
	}
	
	/**
	 * A null value is rejected here before toString is called. A null key is rejected by the
	 * String overload.
	 */
	public HttpModelParams addParam(String inKey,Object inValue){
		if(inValue == null){
			throw new NullPointerException("HttpModelParams param value is null.");
		}else{
			return addParam(inKey,inValue.toString());
		}
	}

	/**
	 * Returns this so calls can be chained, e.g. addParam("a", "1").addParam("b", 2).
	 */
	public HttpModelParams addParam(String inKey, String inValue) {
		if (inKey != null && inValue != null) {
			mParamPairs.put(inKey, inValue);	
		} else {
			throw new NullPointerException("HttpModelParams param value is null.");
		}
		return this;
	}

	/**
	 * 将参数转换为Header参数list
	 * @return
	 */
	public List<NameValuePair> toHeaderParamPairs() {
		List<NameValuePair> headerParams = new ArrayList<NameValuePair>();
		Set<Entry<String, String>> entrys = this.mParamPairs.entrySet();
		for (Map.Entry<String, String> entry : entrys) {
			headerParams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return headerParams;
	}

	/**
	 * 将参数转换为URL请求参数list
	 * @return
	 */
	public List<NameValuePair> toURLParamPairs() {
		// Builds the same list as toHeaderParamPairs; only the name differs.
		List<NameValuePair> headerParams = new ArrayList<NameValuePair>();
		Set<Entry<String, String>> entrys = this.mParamPairs.entrySet();
		for (Map.Entry<String, String> entry : entrys) {
			headerParams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return headerParams;
	}

	/**
	 * 将参数转换为URL参数字符串
	 * @return
	 */
	public String toURLParamString() {
		// The first pair gets '?' and the rest get '&', so {a=1, b="x y"} yields "?a=1&b=x+y" in
		// some order, and an empty map yields an empty string. Only values are URL-encoded; keys
		// go in as they are. The one-argument URLEncoder.encode uses the platform default charset.
		boolean isFirstAddParam = true;
		StringBuilder buildURLParam = new StringBuilder();
		Set<Entry<String, String>> entrys = this.mParamPairs.entrySet();
		for (Map.Entry<String, String> entry : entrys) {
			if (isFirstAddParam) {	
				isFirstAddParam = false;
				buildURLParam.append('?');
			} else {
				buildURLParam.append('&');
			}

			buildURLParam.append(entry.getKey());
			buildURLParam.append('=');
			buildURLParam.append(URLEncoder.encode(entry.getValue()));
		}
		return buildURLParam.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeMap(mParamPairs);
	}

	public boolean contians(String inKey) {
		return mParamPairs.containsKey(inKey);
	}
}
