/*
 * Holds one saved news item as an AbstractFinder record: id, time, title, full content, summary,
 * source, type name, URL and a numeric type taken from the INFOTYPE constants. The type decides
 * sharing. Types 7 and 8 report no share support. getShareUrl builds the share link from the type
 * and id: types 4 to 6 use the stock share base URL, and every other type uses the general one.
 */
package cn.ixrira.data.model;

import cn.ixrira.data.UrlConstant;

import com.gallenia.libs.db.core.AbstractFinder;

/**
 * <b>收藏信息实体类。</b>
 *
 */

public class CollectInfoModel extends AbstractFinder{
	//资讯类型
	/** 文本资讯 */
	public static final int INFOTYPE_TEXT = 0;
	/** 图片资讯 */
	public static final int INFOTYPE_IMAGE = 1;
	/** 网页资讯 */
	public static final int INFOTYPE_WEB = 2;
	/** 公告infotype的值 */
	public static final int INFOTYPE_NOTICE = 3;
	
	/**
	 * Types 4 to 6 each map to their own Type query value in getShareUrl, and types 7 and 8 are
	 * the ones isSupportShareUrl turns down.
	 */
	public static final int INFOTYPE_STOCK_NEWS = 4;
	public static final int INFOTYPE_STOCK_RESEARCH = 5;
	public static final int INFOTYPE_STOCK_NOTICE = 6;
	public static final int INFOTYPE_DZH_STOCK_RESEARCH = 7;
	public static final int INFOTYPE_DZH_OPTIONAL_INFO = 8;
	//资讯ID
	protected String infoId = null;
	//资讯时间
	protected String infoTime = null;
	//资讯标题
	protected String infoTitle = null;
	//资讯完整内容
	protected String infoContent = null;
	//资讯摘要
	protected String infoSummary = null;
	//资讯来源
	protected String infoSource = null;
	//资讯类型名（例如新股资讯）
	protected String infoTypeName = null;
	//资讯url
	protected String infoUrl = null;
	//资讯类型（文本、图片、网页）
	protected int infoType = INFOTYPE_TEXT;
	
	public String getInfoId() {
		return infoId;
	}
	public void setInfoId(String infoId) {
		this.infoId = infoId;
	}
	public String getInfoTime() {
		return infoTime;
	}
	public void setInfoTime(String infoTime) {
		this.infoTime = infoTime;
	}
	public String getInfoTitle() {
		return infoTitle;
	}
	public void setInfoTitle(String infoTitle) {
		this.infoTitle = infoTitle;
	}
	public String getInfoContent() {
		return infoContent;
	}
	public void setInfoContent(String infoContent) {
		this.infoContent = infoContent;
	}
	public String getInfoSummary() {
		return infoSummary;
	}
	public void setInfoSummary(String infoSummary) {
		this.infoSummary = infoSummary;
	}
	/**
	 * A stored literal "null" string is treated like a real null, so callers get an empty string
	 * in both cases and never null.
	 */
	public String getInfoSource() {
		if(infoSource != null && !infoSource.equals("null"))
			return infoSource;
		
		return "";
	}
	public void setInfoSource(String infoSource) {
		this.infoSource = infoSource;
	}
	public String getInfoTypeName() {
		return infoTypeName;
	}
	public void setInfoTypeName(String infoTypeName) {
		this.infoTypeName = infoTypeName;
	}
	public String getInfoUrl() {
		return infoUrl;
	}
	public void setInfoUrl(String infoUrl) {
		this.infoUrl = infoUrl;
	}
	public int getInfoType() {
		return infoType;
	}
	public void setInfoType(int infoType) {
		this.infoType = infoType;
	}
	

	/**
	 * Same rule as the static overload, applied to this record's own infoType; every other value,
	 * including unknown ones, counts as shareable.
	 */
	public boolean isSupportShareUrl() {
		if(infoType == INFOTYPE_DZH_STOCK_RESEARCH || infoType == INFOTYPE_DZH_OPTIONAL_INFO) {
			return false;
		}
		
		return true;
	}
	
	public static boolean isSupportShareUrl(int infoType) {
		if(infoType == INFOTYPE_DZH_STOCK_RESEARCH || infoType == INFOTYPE_DZH_OPTIONAL_INFO) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * 获取新闻资讯分享地址
	 * @param infoType
	 * @param infoId
	 * @return
	 */
	public static String getShareUrl(int infoType,String infoId) {
		// Example: type 5 with id "123" yields the stock base followed by "123&Type=2", while type
		// 0 yields the general base followed by "123". A null id is concatenated as the text
		// "null".
		if(infoType == CollectInfoModel.INFOTYPE_STOCK_NEWS)
			return UrlConstant.URL_STOCKINFO_SHARE_URL+infoId+"&Type=1" ;
		else if(infoType == CollectInfoModel.INFOTYPE_STOCK_RESEARCH)
			return UrlConstant.URL_STOCKINFO_SHARE_URL+infoId+"&Type=2" ;
		else if(infoType == CollectInfoModel.INFOTYPE_STOCK_NOTICE)
			return UrlConstant.URL_STOCKINFO_SHARE_URL+infoId+"&Type=3" ;
		return UrlConstant.URL_INFO_SHARE_URL + infoId;
	}
}
