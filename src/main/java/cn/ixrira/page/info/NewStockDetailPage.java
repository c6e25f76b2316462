/*
 * Shows the detail fields and the second list of name/value lines for one new-stock issue, and
 * offers buttons to open its quote or start an application. The ID from the bundle drives a JSON
 * request on each resume. The response fills two layouts with lines built by addLine and saves the
 * trading and apply codes. The buttons do nothing until a response has set those codes.
 */
package cn.ixrira.page.info;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixrira.data.FunctionFactory;
import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.UrlConstant;
import cn.ixrira.data.json.NewStockDetailJson;
import cn.ixrira.page.PageImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 新股申购页面：新股详情
 */
public class NewStockDetailPage extends PageImpl {
	/** 页面跳转参数key_newstock_id：申购新股 */
	public static final String EXTRA_KEY_NEWSTOCK_ID = "key_newstock_id";

	/** 申购核心股票代码 */
	private String             mNewStockId           = "";

	/**
	 * Holds the lines built from getZQHList, rebuilt on each response.
	 */
	private LinearLayout       mContent2             = null;
	/**
	 * Holds one line per entry of NAMES_STOCK, rebuilt on each response.
	 */
	private LinearLayout       mContent1             = null;

	private Button             mBtnQuote             = null;
	private Button             mBtnEntrust           = null;

	/** 交易代码 */
	private String             mGoodsCode            = null;
	/** 申购代码 */
	private String             mApplyCode            = null;

	/**
	 * Labels parallel to KEYS_STOCK: both arrays have 13 entries, and index i pairs a label with
	 * the JSON key it displays.
	 */
	private final String[]     NAMES_STOCK           = { "股票简称", "股票代码", "申购代码", "申购日期", "发行总数", "发行价格", "市盈率", "申购上限", "申购资金上限", "顶格申购需配市值", "中签号公布日", "上市日期", "网上中签率" };
	private final String[]     KEYS_STOCK            = { "SECUABBR", "TRADINGCODE", "APPLYCODE", "BOOKSTARTDATEON", "ISSUESHARE", "ISSUEPRICE", "PEAISSUE", "CAPPLYSHARE", "CAPPLYSHAREPRICE", "CAPPLYSHAREVALUE", "SUCCRESULTNOTICEDATE", "LISTINGDATE", "ALLOTRATEON" };

	@Override
	protected void initPage() {
		mContent1 = (LinearLayout) this.findViewById(R.id.newstockdetail_ll_content1);
		mContent2 = (LinearLayout) this.findViewById(R.id.newstockdetail_ll_content2);

		mBtnQuote = (Button) this.findViewById(R.id.newstockdetail_btn_quote);
		mBtnQuote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The quote opens only when a non-empty trading code has arrived.
				if (mGoodsCode == null || mGoodsCode.length() == 0) {
					return;
				}
				gotoQuote(mGoodsCode);
			}
		});

		mBtnEntrust = (Button) this.findViewById(R.id.newstockdetail_btn_entrust);
		mBtnEntrust.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Unlike the quote button, only null is rejected here, so an empty apply code is
				// still passed on.
				if (mApplyCode == null) {
					return;
				}
				Bundle bundle = new Bundle();
				bundle.putString("key_goodscode", mApplyCode);
				bundle.putInt("key_logintype", NewStockListPage.S_LOGINTYPE);
				// The apply code and the login type from NewStockListPage are handed to the
				// function opened under this ID.
				FunctionFactory.getInstance().openFunction(getContext(), NewStockDetailPage.this, "21032", bundle);
			}
		});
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
		// With no ID the request is skipped and both layouts keep their contents.
		if (mNewStockId == null || mNewStockId.length() == 0) {
			return;
		}
		// 创建请求
		JsonModel requestModel = new JsonModel(UrlConstant.URL_NEWSTOCK_DETAIL + mNewStockId);
		requestModel.clazz = NewStockDetailJson.class.getName();
		requestModel.setCacheType(QuoteConfig.getCacheInfoFlag());
		requestJson(requestModel, null);
	}

	@Override
	protected void onHttpResponse(HttpModel httpModel, Bundle data) {
		// Data
		JsonData responseData = data.getParcelable("data");
		if (responseData instanceof NewStockDetailJson) {
			NewStockDetailJson rsp = (NewStockDetailJson) responseData;

			// The codes are replaced on every response, so the buttons always act on the latest
			// data.
			mGoodsCode = rsp.getGoodsCode();
			mApplyCode = rsp.getApplyCode();

			// Old lines are removed before rebuilding so responses replace the content rather than
			// append to it.
			mContent1.removeAllViews();
			mContent1.removeAllViewsInLayout();
			JSONObject obj = rsp.getNewStockDetail();
			if (obj != null) {
				try {
					// The loop runs over KEYS_STOCK and indexes NAMES_STOCK, so both arrays must
					// stay the same length and order.
					for (int i=0; i<KEYS_STOCK.length; i++) {
						String name = NAMES_STOCK[i];
						// A key absent from the JSON is shown as "--" so every label still gets a
						// line.
						String value = "--";
						if (obj.has(KEYS_STOCK[i])) {
							value = obj.getString(KEYS_STOCK[i]);
						}
	
						View view = this.addLine(name, value);
						mContent1.addView(view);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			mContent2.removeAllViews();
			mContent2.removeAllViewsInLayout();
			List<BasicNameValuePair> lstPairs = rsp.getZQHList();
			// Each pair becomes one line in mContent2, in list order, with its name as label.
			for (int i=0; i<lstPairs.size(); i++) {
				BasicNameValuePair pair = lstPairs.get(i);
				String name = pair.getName();
				String value = pair.getValue();
				View view = this.addLine(name, value);
				mContent2.addView(view);
			}
		}
	}

	@Override
	protected void receiveData(Bundle bundle) {
		if (bundle != null) {
			if (bundle.containsKey(EXTRA_KEY_NEWSTOCK_ID)) {
				mNewStockId = bundle.getString(EXTRA_KEY_NEWSTOCK_ID);
			}
		}
	}

	/**
	 * Builds one label/value line from the shared row layout and colours both texts with the page
	 * text colour.
	 */
	private View addLine(final String name, final String value) {
		View view = View.inflate(getContext(), R.layout.layout_newstockdetail_lineitem, null);
		TextView tvName = (TextView) view.findViewById(R.id.item_tv_name);
		tvName.setTextColor(mTextColor);
		tvName.setText(name);
		TextView tvValue = (TextView) view.findViewById(R.id.item_tv_value);
		tvValue.setTextColor(mTextColor);
		tvValue.setText(value);
		return view;
	}

	@Override
	protected void onHttpStart(HttpModel model) {
		showProgress();
	}

	@Override
	protected void onHttpFinish(HttpModel model) {
		dismissProgress();
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Item 0 closes the page.
		if (itemId == 0) {
			this.finish();
		}
	}

	@Override
	public boolean needPauseAndResumeWhenSwitch() {
		return false;
	}
}
