/*
 * Shows the shareholder, financial and company profile lists of one new-stock issue, keyed by the
 * ID received in the bundle. Every resume requests the JSON for that ID, and onHttpResponse turns
 * the parsed response into row maps and pushes them into three Wrapper adapters. Each wrapper
 * restyles its rows with the page text colour and the item selector before the base adapter binds
 * the data. A bar item opens the detail page for the same ID.
 */
package cn.ixrira.page.info;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.UrlConstant;
import cn.ixrira.data.json.NewStockCompanyJson;
import cn.ixrira.page.PageImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.FixedListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新股申购页面：公司信息
 */
public class NewStockCompanyPage extends PageImpl {
	/** 页面跳转参数key_newstock_id：申购新股 */
	public static final String EXTRA_KEY_NEWSTOCK_ID = "key_newstock_id";

	/** 申购核心股票代码 */
	private String             mNewStockId           = "";

	/**
	 * Shareholder rows: each row is a ViewGroup whose children are all TextViews.
	 */
	private ListView           mLvShareHolder        = null;
	private Wrapper            mShareHolderWrapper   = null;

	/**
	 * Financial rows: a TextView label followed by a ViewGroup of TextViews.
	 */
	private FixedListView           mLvFinanceInfo        = null;
	private Wrapper            mFinanceInfoWrapper   = null;

	/**
	 * Company profile rows: one label/value pair per row, found by the tags "key" and "val".
	 */
	private ListView           mLvCompanyInfo        = null;
	private Wrapper            mCompanyInfoWrapper   = null;

	@Override
	protected void initPage() {
		mLvShareHolder = (ListView) this.findViewById(R.id.newstockcompany_lv_shareholder);
		// The wrapper takes the adapter already attached to the list, so the row layout and
		// binding stay defined there and only colours are applied here.
		mShareHolderWrapper = new Wrapper(mLvShareHolder.getAdapter()) {
			@Override
			public View getView(int position, Map<String, Object> data, int layout, View view) {
				// The background and text colour are set on every call, so reused row views also
				// pick up the current theme.
				view.setBackgroundResource(SecurityHome.mItemSelector);
				ViewGroup sub = (ViewGroup) view;
				int subCount = sub.getChildCount();
				for (int j=0; j<subCount; j++) {
					// The cast holds only if every child of a shareholder row is a TextView.
					TextView sitem = (TextView) sub.getChildAt(j);
					sitem.setTextColor(mTextColor);
				}
				return super.getView(position, data, layout, view);
			}
		};

		mLvFinanceInfo = (FixedListView) this.findViewById(R.id.newstockcompany_lv_financeinfo);
		mFinanceInfoWrapper = new Wrapper(mLvFinanceInfo.getAdapter()) {
			@Override
			public View getView(int position, Map<String, Object> data, int layout, View view) {
				view.setBackgroundResource(SecurityHome.mItemSelector);
				ViewGroup sub = (ViewGroup) view;
				TextView item0 = (TextView) sub.getChildAt(0);
				item0.setTextColor(mTextColor);

				// The second child is a nested group, so its TextViews need a second loop.
				ViewGroup sub1 = (ViewGroup) sub.getChildAt(1);
				int subCount = sub1.getChildCount();
				for (int j=0; j<subCount; j++) {
					TextView sitem = (TextView) sub1.getChildAt(j);
					sitem.setTextColor(mTextColor);
				}
				return super.getView(position, data, layout, view);
			}
		};

		mLvCompanyInfo = (ListView) this.findViewById(R.id.newstockcompany_lv_companyinfo);
		mCompanyInfoWrapper = new Wrapper(mLvCompanyInfo.getAdapter()) {
			@Override
			public View getView(int position, Map<String, Object> data, int layout, View view) {
				view.setBackgroundResource(SecurityHome.mItemSelector);
				// The tags must match the "key" and "val" map keys built in onHttpResponse.
				TextView tvKey = (TextView) view.findViewWithTag("key");
				tvKey.setTextColor(mTextColor);
				TextView tvVal = (TextView) view.findViewWithTag("val");
				tvVal.setTextColor(mTextColor);
				return super.getView(position, data, layout, view);
			}
		};
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		requestData();
	}

	@Override
	public void requestData() {
		// Without an ID there is nothing to request, so no network call is made and the lists keep
		// what they show.
		if (mNewStockId == null || mNewStockId.length() == 0) {
			return;
		}
		// 创建请求
		JsonModel requestModel = new JsonModel(UrlConstant.URL_NEWSTOCK_COMPANYINFO + mNewStockId);
		// The class name tells the network layer which JsonData subclass to parse the response
		// into, and onHttpResponse checks for that same class.
		requestModel.clazz = NewStockCompanyJson.class.getName();
		requestModel.setCacheType(QuoteConfig.getCacheInfoFlag());
		requestJson(requestModel, null);
	}

	@Override
	protected void onHttpResponse(HttpModel httpModel, Bundle data) {
		// Data
		JsonData responseData = data.getParcelable("data");
		// Any other response type is ignored, leaving all three lists as they were.
		if (responseData instanceof NewStockCompanyJson) {
			NewStockCompanyJson rsp = (NewStockCompanyJson) responseData;
			List<NewStockCompanyJson.CompanyInfo> lstCompanyInfo = rsp.getCompanyInfos();
			List<NewStockCompanyJson.FinanceInfo> lstFinanceInfo = rsp.getFinanceInfos();
			List<NewStockCompanyJson.ShareHolder> lstShareHolder = rsp.getShareHolders();

			List<Map<String, Object>> lstData = new ArrayList<Map<String, Object>>();
			// Each shareholder entry becomes one row map through toMap, and the wrapper binds
			// those maps to the row views.
			int count = lstShareHolder.size();
			for (int i=0; i<count; i++) {
				Map<String, Object> item = lstShareHolder.get(i).toMap();
				lstData.add(item);
			}
			mShareHolderWrapper.updateData(lstData);
			mShareHolderWrapper.notifyDataSetChanged();

			lstData = new ArrayList<Map<String, Object>>();
			count = lstFinanceInfo.size();
			for (int i=0; i<count; i++) {
				Map<String, Object> item = lstFinanceInfo.get(i).toMap();
				lstData.add(item);
			}
			mFinanceInfoWrapper.updateData(lstData);
			mFinanceInfoWrapper.notifyDataSetChanged();

			// Only the first company entry is used; with no entries the company list keeps its
			// previous rows.
			if (lstCompanyInfo.size() > 0) {
				NewStockCompanyJson.CompanyInfo item = lstCompanyInfo.get(0);
				lstData = new ArrayList<Map<String, Object>>();
				// mLstKeys and mLstNames are parallel: index i gives the lookup key into mMap and
				// the label shown for it.
				List<String> lstKey = item.mLstKeys;
				List<String> lstName = item.mLstNames;
				count = lstKey.size();
				for (int i=0; i<count; i++) {
					Map<String, Object> itemData = new HashMap<String, Object>();
					// For example, key "X" with name "Label" and mMap X to "10" gives the row
					// {key: "Label", val: "10"}.
					itemData.put("val", item.mMap.get(lstKey.get(i)));
					itemData.put("key", lstName.get(i));
					lstData.add(itemData);
				}
				mCompanyInfoWrapper.updateData(lstData);
				mCompanyInfoWrapper.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void receiveData(Bundle bundle) {
		if (bundle != null) {
			if (bundle.containsKey(EXTRA_KEY_NEWSTOCK_ID)) {
				// The ID is stored only; the request runs on the next resume through requestData.
				mNewStockId = bundle.getString(EXTRA_KEY_NEWSTOCK_ID);
			}
		}
	}

	@Override
	protected void onHttpStart(HttpModel model) {
		// The progress indicator is shown when a request starts and hidden when it finishes.
		showProgress();
	}

	@Override
	protected void onHttpFinish(HttpModel model) {
		dismissProgress();
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Item 0 closes the page, and item 2 opens the detail page for the same issue.
		if (itemId == 0) {
			this.finish();
		} else if (itemId == 2) {
			// 新股详情
			PageIntent intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.page_newstockdetail));
			Bundle bundle = new Bundle();
			// The detail page reads the ID under its own constant, which has the same string value
			// as this page's key.
			bundle.putString(NewStockDetailPage.EXTRA_KEY_NEWSTOCK_ID, mNewStockId);
			intent.setArguments(bundle);
			startPage(intent);
		}
	}

	@Override
	public boolean needPauseAndResumeWhenSwitch() {
		return false;
	}
}
