/*
 * Shows one info article in a title line, a time-and-source line and a WebView. It also lets the
 * user collect the article into the local database or share it. receiveData decides the source:
 * either a full address, or an id appended to URL_INFO_DETAIL. Every resume fetches again, and
 * onHttpResponse fills the views from whichever JSON type came back. The title bar menu item ids
 * (0 back, 1 collect, 2 share) are the contract between onCreatePageBarMenu and
 * onPageBarMenuItemSelected. Subclasses only preset mInfoType in their constructors.
 */
package cn.ixrira.page.info;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.UrlConstant;
import cn.ixrira.data.json.ImageInfoDetailJson;
import cn.ixrira.data.json.InfoDetailJson;
import cn.ixrira.data.model.CollectInfoModel;
import cn.ixrira.page.PageImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuImgItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.db.core.DBFinder;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;

/**
 * 资讯详情：有key_url时取该地址的资讯（InfoDetailJson），否则按key_id从资讯接口取（ImageInfoDetailJson）。
 * 标题栏可收藏（存为CollectInfoModel，在“我的收藏”中列出，再点取消收藏）和分享。
 */
public class InfoDetailPage extends PageImpl {
	/** 收藏时记下的资讯类型（CollectInfoModel.INFOTYPE_*），key_infotype给出时以它为准 */
	protected int mInfoType = CollectInfoModel.INFOTYPE_TEXT;

	private String mId = null;
	private String mUrl = null;
	private String mTitle = null;
	private String mTime = null;
	private String mSummary = null;
	private String mSource = null;

	private TextView mTvTitle = null;
	private TextView mTvTime = null;
	private WebView mWebView = null;

	@Override
	protected void initPage() {
		mTvTitle = (TextView) findViewById(R.id.infodetail_tv_title);
		mTvTime = (TextView) findViewById(R.id.infodetail_tv_time);
		mWebView = (WebView) findViewById(R.id.infodetail_webview);
	}

	@Override
	protected void initData() {
		// These are the bundle's values, shown until the response replaces them.
		mTvTitle.setText(mTitle);
		mTvTime.setText(mTime);
	}

	@Override
	protected void receiveData(Bundle bundle) {
		if (bundle != null) {
			mId = bundle.getString("key_id");
			mUrl = bundle.getString("key_url");
			mTitle = bundle.getString("key_title");
			mTime = bundle.getString("key_time");
			mSummary = bundle.getString("key_summary");
			mSource = bundle.getString("key_source");
			// The default is the value already in mInfoType, so a subclass's constructor choice
			// survives unless the caller passes key_infotype.
			mInfoType = bundle.getInt("key_infotype", mInfoType);
			// 推送和首页链接以资讯接口的详情地址给出资讯：按其id取
			if (mUrl != null && mUrl.startsWith(UrlConstant.URL_INFO_DETAIL)) {
				// Whatever follows the prefix becomes the id. Clearing mUrl makes requestData take
				// the id branch and makes a collected entry store no address.
				mId = mUrl.substring(UrlConstant.URL_INFO_DETAIL.length());
				// Once mUrl is null, requestData builds the address from URL_INFO_DETAIL plus this
				// id.
				mUrl = null;
			}
		}
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Refetches on every resume, not just the first, so returning to the page reloads the
		// article.
		requestData();
	}

	@Override
	public void requestData() {
		JsonModel model;
		// An empty string counts as no address, just like null.
		if (mUrl != null && mUrl.length() > 0) {
			model = new JsonModel(mUrl);
			// The declared class tells the JSON model which parser to use; onHttpResponse tells
			// the two results apart by this type.
			model.clazz = InfoDetailJson.class.getName();
		} else {
			model = new JsonModel(UrlConstant.URL_INFO_DETAIL + mId);
			model.clazz = ImageInfoDetailJson.class.getName();
		}
		// Whether the response may be cached is decided globally by QuoteConfig, not by this page.
		model.setCacheType(QuoteConfig.getCacheInfoFlag());
		requestJson(model, null);
	}

	@Override
	protected void onHttpResponse(HttpModel model, Bundle bundle) {
		JsonData data = bundle.getParcelable("data");
		String content = null;
		if (data instanceof InfoDetailJson) {
			InfoDetailJson json = (InfoDetailJson) data;
			mTitle = json.getTitle();
			mTime = json.getTime();
			mSource = json.getSource();
			content = json.getContent();
		} else if (data instanceof ImageInfoDetailJson) {
			ImageInfoDetailJson json = (ImageInfoDetailJson) data;
			mTitle = json.getTitle();
			mTime = json.getCreateTime();
			mSource = json.getSource();
			content = json.getContent();
		} else {
			// Any other payload leaves the views and fields untouched.
			return;
		}
		mTvTitle.setText(mTitle);
		// With a source, the line reads the time, two spaces, then the source, e.g. "10:30
		// Xinhua". Without one, it is the time alone.
		mTvTime.setText(mSource == null ? mTime : mTime + "  " + mSource);
		// A null body is loaded as an empty page, so the WebView is cleared rather than left with
		// old content.
		mWebView.loadDataWithBaseURL(null, content == null ? "" : content, "text/html", "utf-8", null);
	}

	/** 本条资讯是否已收藏 */
	private boolean isCollected() {
		// Looks up by id alone, so it runs one query each time it is called: when the menu is
		// built and on each collect tap.
		return DBFinder.create(getContext()).where("infoId", mId).find(CollectInfoModel.class).size() > 0;
	}

	@Override
	public boolean onCreatePageBarMenu(int barId, BarMenu menu) {
		BarMenuImgItem backItem = new BarMenuImgItem(0, R.drawable.btn_back);
		backItem.setItemPosition("left");
		menu.addItem(backItem);
		BarMenuTextItem titleItem = new BarMenuTextItem(3, "资讯详情");
		titleItem.setItemPosition("center");
		menu.addItem(titleItem);
		// Share appears only for info types that CollectInfoModel says have a share address;
		// collect is always shown.
		if (CollectInfoModel.isSupportShareUrl(mInfoType)) {
			BarMenuImgItem shareItem = new BarMenuImgItem(2, R.drawable.btn_share);
			shareItem.setItemPosition("right");
			menu.addItem(shareItem);
		}
		// The icon reflects the database at the moment the menu is built.
		BarMenuImgItem collectItem = new BarMenuImgItem(1, isCollected() ? R.drawable.btn_collect : R.drawable.btn_uncollect);
		collectItem.setItemPosition("right");
		menu.addItem(collectItem);
		return true;
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == 0) {
			finish();
		} else if (itemId == 1) {
			DBFinder finder = DBFinder.create(getContext());
			if (isCollected()) {
				// Removes every saved row with this id, not just one.
				finder.deleteWhere(CollectInfoModel.class, "infoId", mId);
				showTip("已取消收藏");
			} else {
				CollectInfoModel info = new CollectInfoModel();
				info.setInfoId(mId);
				// For pages opened by id, mUrl is null here, and that null is what gets stored.
				info.setInfoUrl(mUrl);
				info.setInfoTitle(mTitle);
				info.setInfoTime(mTime);
				info.setInfoSummary(mSummary);
				info.setInfoSource(mSource);
				info.setInfoType(mInfoType);
				finder.save(info);
				showTip(getContext().getString(R.string.txt_hint_collect));
			}
			// Asks the bars to update so the menu is rebuilt and the collect icon is chosen again
			// from isCollected.
			dispatchUpdateBars();
		} else if (itemId == 2) {
			// The summary is the share text; when there is none, the title is used twice.
			gotoShareWithUrl(mTitle, mSummary == null ? mTitle : mSummary, CollectInfoModel.getShareUrl(mInfoType, mId));
		}
	}
}
