/*
 * Plain holder of four public string fields for one ad, each starting null.
 */
package cn.ixrira.data.model;

public class AdsImageModel {
	public String mAdsInfo = null;
	public String mAdsLink = null;
	
	/**
	 * 代表该广告在多少竞价中消耗，用户页面显示
	 */
	public String mSgamer = null;
	
	public String mCountId = null;
}
