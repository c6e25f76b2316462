/*
 * Sets the inherited info type to the notice type when the detail page is built.
 */
package cn.ixrira.page.info;

import cn.ixrira.data.model.CollectInfoModel;

/**
 * 公告详情（gotoNoticeDetail）：按key_id取公告，收藏为公告。
 */
public class NoticeDetailPage extends InfoDetailPage {

	public NoticeDetailPage() {
		mInfoType = CollectInfoModel.INFOTYPE_NOTICE;
	}
}
