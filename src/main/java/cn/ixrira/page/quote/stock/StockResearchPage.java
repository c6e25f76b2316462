/*
 * Shows the first five research reports for one goods code in a list and lets the user open one or
 * jump to a longer list. The code arrives in a Bundle under "key_goodscode" through receiveData or
 * receiveNewData. onPageResume, a new intent and the retry button all call requestResearch, which
 * sends a page-one, size-five HTTP request only while the page is visible and a code is set.
 * onHttpResponse turns the JSON reply into rows. Opened items are stored as read through
 * getDBHelper, and getView then draws their titles in gray.
 */
package cn.ixrira.page.quote.stock;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.UrlConstant;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.utils.FontUtils;

import com.android.haitong.R;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.utils.JsonParseUtils;

import java.util.Map;

import org.json.JSONArray;

public class StockResearchPage extends PageImpl {

	private ListView mListView = null;
	private Wrapper mLstWrapper = null;
	/**
	 * Stays null until receiveData finds the key; requestResearch sends nothing while it is null.
	 */
	private String mCurrGoodsCode = null;
	
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;

	@Override
	protected void initPage() {
		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String mStockCode = mCurrGoodsCode;
				StringBuffer sb = new StringBuffer();
				sb.append(UrlConstant.URL_NEWSTOCK_BASE).append("/api/PersonalResearch");
				// substring(2) drops the first two characters of the code, so "XY600000" is sent
				// as code=600000; a code shorter than two characters makes substring throw.
				sb.append("?code=").append(mStockCode.substring(2));
				sb.append("&pagenum=").append(1);
				// The longer list asks for 20 rows per page, where the inline list asks for 5.
				sb.append("&pagesize=").append(20);
				
				String url = sb.toString();
				gotoInfoList(url, false, "研究");
			}
		});
		
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData();
			}
		});
		
		mListView = (ListView) findViewById(R.id.stockresearch_listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row map is changed in place: a "url" entry is added and the same map is
				// handed to the detail page.
				Map<String, Object> map = mLstWrapper.getItem(position);
				String id1 = (String) map.get("id");
				
				StringBuffer sb = new StringBuffer();
				sb.append(UrlConstant.URL_NEWSTOCK_BASE).append("/api/PersonalResearchById");
				sb.append("?id=")
				.append(id1);
				
				map.put("url", sb.toString());
				
				// Stores the read mark under "INFO_" + id, the key getView checks, and redraws the
				// list so the title turns gray at once.
				getDBHelper().setBoolean("INFO_" + id1, true);
				mLstWrapper.notifyDataSetChanged();
				
				gotoInfoDetail(R.id.ixrira_stock, map, 5);
			}
		});
		
		// Wraps the adapter already on the ListView. The click listener above reads mLstWrapper
		// only when a row is clicked, so building it afterwards is enough.
		mLstWrapper = new Wrapper(mListView.getAdapter()) {
			@Override
			public View getView(int position, Map<String, Object> item,
					int typeid, View view) {
				view.setBackgroundResource(StockResearchPage.mItemSelector);
				TextView tvTitle = (TextView) view.findViewWithTag("title");
				if( tvTitle != null ) {
					tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_INFOLIST_TEXTSIZE);
					
					String id = (String) item.get("id");
					// Ids never opened fall back to false and keep the normal text color.
					boolean hasRead = getDBHelper().getBoolean("INFO_" + id, false);
					if( hasRead ) {
						tvTitle.setTextColor(FontUtils.COLOR_GRAY);
					} else {
						tvTitle.setTextColor(StockResearchPage.mTextColor);
					}
				}
				return super.getView(position, item, typeid, view);
			}
		};
	}
	
	@Override
	protected void onPageResume() {
		super.onPageResume();

		requestData();
	}

	@Override
	public void requestData() {
		requestResearch();
	}

	public void requestResearch() {
		// While the page is hidden nothing is fetched; the next resume or new intent asks again.
		if (getUserVisibleHint()) {
			if (mCurrGoodsCode != null) {
				String mStockCode = mCurrGoodsCode;
				StringBuffer sb = new StringBuffer();
				sb.append(UrlConstant.URL_NEWSTOCK_BASE).append("/api/PersonalResearch");
				sb.append("?code=").append(mStockCode.substring(2));
				sb.append("&pagenum=").append(1);
				sb.append("&pagesize=").append(5);
				
				String url = sb.toString();
				HttpModel httpModel = new HttpModel(url);
				httpModel.setCacheType(QuoteConfig.getCacheStockInfoFlag());
				// Passing mEmptyHelper lets the request drive the loading, empty and retry views.
				requestText(httpModel, mEmptyHelper);
			}
		}
	}
	
	@Override
	protected void receiveNewData(PageIntent intent) {
		// A new intent replaces the goods code and fetches again at once.
		if( intent != null && intent.getArguments() != null ) {
			Bundle data = intent.getArguments();
			receiveData(data);
			requestData();
		}
	}
	
	@Override
	protected void receiveData(Bundle data) {
		if (data != null) {
			if (data.containsKey("key_goodscode")) {
				mCurrGoodsCode = data.getString("key_goodscode");
			}
		}
	}

	@Override
	protected void onHttpResponse(HttpModel httpModel, Bundle resp) {
		if (resp != null) {
			String html = resp.getString("data");
			// A missing TotalCount falls back to 0 and takes the empty-array branch.
			int count = JsonParseUtils.parseIntFrom("int[TotalCount]", html, 0);
			JSONArray jsonArray = null;
			if (count == 0) {
				jsonArray = new JSONArray(); // 这样显示列表为空
			} else {
				jsonArray = JsonParseUtils.parseArrayFrom("obj[JsonList]", html);
			}
			
			// Unlike the notice page, mLstWrapper is used here without a null check, so this
			// relies on initPage having run before the first reply.
			mLstWrapper.updateData(jsonArray, 0, 5);
			mLstWrapper.notifyDataSetChanged();
			
			// The more entry is shown after every reply, even when the list is empty.
			mMoreHelper.showMore(true); // 显示更多
		}
	}

	@Override
	public void onChangeTheme(int currTheme) {
		// Redrawing reruns getView, which reapplies the selector and the title colors.
		if (mLstWrapper != null) {
			mLstWrapper.notifyDataSetChanged();
		}
	}
}
