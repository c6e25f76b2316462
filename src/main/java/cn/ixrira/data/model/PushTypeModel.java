/*
 * Records one push-message category (info, web or stock-price alert, or -1 when unset) with a
 * display name and an on/off switch for receiving it. It extends AbstractFinder and holds only
 * get/set state.
 */
package cn.ixrira.data.model;

import com.gallenia.libs.db.core.AbstractFinder;

/**
 * <b>接受消息类型标记实体类。</b>
 *
 */
public class PushTypeModel extends AbstractFinder {
	/** 未设置类型 */
	public static final int PUSHTYPE_NONE = -1;
	/** 资讯类型 */
	public static final int PUSHTYPE_INFO = 0;
	/** 网页类型 */
	public static final int PUSHTYPE_WEB = 1;
	/** 股价提醒类型**/
	public static final int PUSHTYPE_STOCK = 2;

	//消息类型（资讯、网页或股价提醒）
	protected int pushType = PUSHTYPE_NONE;
	//消息类型名称
	protected String pushTypeName = "";
	//是否接收此类型消息
	protected boolean pushToggle = true;
	public int getPushType() {
		return pushType;
	}
	public void setPushType(int pushType) {
		this.pushType = pushType;
	}
	/**
	 * Defaults to true, so a new record accepts its type until set otherwise.
	 */
	public boolean getPushToggle() {
		return pushToggle;
	}
	public void setPushToggle(boolean pushToggle) {
		this.pushToggle = pushToggle;
	}
	public String getPushTypeName() {
		return pushTypeName;
	}
	public void setPushTypeName(String pushTypeName) {
		this.pushTypeName = pushTypeName;
	}

}
