/*
 * Opens an info detail that, when collected, is saved as an image-type entry.
 */
package cn.ixrira.page.info;

import cn.ixrira.data.model.CollectInfoModel;

/**
 * 图文资讯详情（gotoInfoDetail2）：按key_id取资讯，收藏为图片资讯。
 */
public class ImageInfoDetailPage extends InfoDetailPage {

	public ImageInfoDetailPage() {
		mInfoType = CollectInfoModel.INFOTYPE_IMAGE;
	}
}
