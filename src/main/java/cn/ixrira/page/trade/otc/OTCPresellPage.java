/*
 * Lists OTC products open for reservation, loaded page by page over HTTP as JSON. `requestData`
 * clears the list and fetches the first page's URL. Each response appends its `data` array and
 * stores the header's `nextPage` URL. `requestMoreData` then follows that URL. Error callbacks
 * only end the pull-to-refresh animation.
 */
package cn.ixrira.page.trade.otc;

import android.os.Bundle;
import android.view.View;

import cn.ixrira.data.UrlConstant;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.utils.JsonParseUtils;
import com.gallenia.libs.widget.RefreshListView;

import java.util.Calendar;

import org.json.JSONArray;

/*
 * OTC产品预约列表
 */
public class OTCPresellPage extends TradeImpl {

	private RefreshListView mLvProducts = null;
	private Wrapper mProductsWrapper = null;

	/**
	 * `mNextPage` is the URL of the next page, taken from the last response header. Null or empty
	 * means there are no more pages.
	 */
	private String mNextPage = null;

	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;

	@Override
	protected void initPage() {
		mLvProducts = (RefreshListView)findViewById(R.id.otcpresell_lv_products);

		// 没有数据的提示
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData();
			}
		});

		mLvProducts.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				requestData();
			}

			@Override
			public void beforeRefresh() {
				mLvProducts.updateRefreshDate("更新时间:" + FORMAT_REFRESH.format(Calendar.getInstance().getTime()));
			}

			@Override
			public void afterRefresh() {

			}
		});

		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));

		mProductsWrapper = new Wrapper(mLvProducts.getAdapter());
	}

	@Override
	protected void initData() {

	}

	@Override
	public void onPageBarMenuItemSelected(int barIndex, BarMenuItem item) {

		int itemId = item.getItemId();

		if (itemId == 0) finish();
	}
	
	@Override
	protected void onPageResume() {
		super.onPageResume();

		// The list loads only while it is empty, so coming back to the page keeps rows that are
		// already loaded.
		if (mProductsWrapper.getDataCount() == 0) requestData();
	}

	@Override
	public void requestData() {
		// The paging state and the rows are cleared before the first page is fetched, because
		// responses always append.
		mNextPage = null;

		// 清除已有数据
		mProductsWrapper.clearData();
		mProductsWrapper.notifyDataSetChanged();

		String strRequest = UrlConstant.URL_OTC_PRESELL;
		requestOTCPresell(strRequest);
	}

	// 发送文本请求
	protected void requestText(final String req, final AbstractNetworkHelper helper) {

		HttpModel model = new HttpModel(req);
		requestText(model, helper);
	}

	// 请求OTC预约产品数据
	private void requestOTCPresell(final String req) {

		requestText(req, mEmptyHelper);
	}

	protected void onHttpResponseError(HttpModel model, String err) {
		mLvProducts.onRefreshFinished();
		
	}

	@Override
	protected void onHttpResponse(HttpModel model, Bundle data) {
		String strData = null;
		// A response without a `data` entry returns here, and leaves the list and paging state
		// untouched.
		if (data == null || !data.containsKey("data")) return;

		strData = data.getString("data");
		// Rows are read from `arr[data]` in the first element of the top-level array. A null or
		// empty array adds nothing, but the refresh still finishes.
		JSONArray types = JsonParseUtils.parseArrayFrom("arr(0):arr[data]", strData);
		if (types != null && types.length() > 0) {
			mProductsWrapper.appendData(types);
			mProductsWrapper.notifyDataSetChanged();
		}

		mLvProducts.onRefreshFinished();

		// 下一页的路径
		mNextPage = JsonParseUtils.parseStringFrom("arr(0):obj[header]:string[nextPage]", strData);
		// "More" is shown only when the header names a non-empty next page.
		if (mNextPage != null && mNextPage.length() > 0) mMoreHelper.showMore(true);
		else mMoreHelper.showMore(false);
	}

	protected void requestMoreData() {

		// This does nothing when no next page is known, which also covers the time between
		// `requestData` and its first response.
		if (mNextPage != null && mNextPage.length() > 0) requestOTCPresell(mNextPage);
	}

	protected void onNetworkError(String error) {
		mLvProducts.onRefreshFinished();
	}

	protected void onDecodeError(String error) {
		mLvProducts.onRefreshFinished();
	}
}
