/*
 * Plain holder of an ad's id, image URL, link URL and slot code.
 */
package cn.ixrira.data.model;

public class AdsInfo2Model {
	//广告id
	public String mAdsId = null;
	//广告图片url
	public String mAdsImgUrl = null;
	//广告链接url
	public String mAdsLinkUrl = null;
	//广告位
	public String mAdsTypeCode = null;
}
