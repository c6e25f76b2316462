/*
 * Shows a five-item news preview for the stock whose code arrives under key_goodscode. A more
 * button opens the full paged list, and row clicks open a detail page. requestNews asks the
 * PersonalNewsByCode endpoint for page 1 with size 5 as text, and onHttpResponse reads TotalCount
 * and the JsonList array from that text. Clicked rows get a detail URL built from their id, are
 * marked read under INFO_<id> in the DB helper, and then render gray.
 */
package cn.ixrira.page.quote.stock;

import android.os.Bundle;
import android.util.Log;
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

/**
 * 个股新闻
 */
public class StockNewsPage extends PageImpl {
	
	private ListView mListView = null;
	private Wrapper mLstWrapper = null;

	private String mCurrGoodsCode = null;

	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	
	@Override
	protected void initPage() {
		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener() {
						
			@Override
			public void onClick(View v) {
				String code = mCurrGoodsCode;
				StringBuffer sb = new StringBuffer();
				sb.append(UrlConstant.URL_NEWSTOCK_BASE);
				sb.append("/api/PersonalNewsByCode");
				// The more URL keeps the code, pagenum, pagesize order that StockInfoListPage's
				// paging reads from its query, with a page size of 20 instead of the preview's 5.
				sb.append("?code=").append(code.substring(2));
				sb.append("&pagenum=").append(1);
				sb.append("&pagesize=").append(20);

				String url = sb.toString();
				gotoInfoList(url, false, "新闻");
			}
		});
		
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				requestData();
			}
		});

		mListView = (ListView) findViewById(R.id.stocknews_listview);
		// 点击监听
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
				Map<String, Object> map = mLstWrapper.getItem(position);
				String id2 = (String) map.get("id");
				StringBuffer sb = new StringBuffer();
				sb.append(UrlConstant.URL_NEWSTOCK_BASE);
				// This is the same detail endpoint, with the same info type 4, that
				// StockInfoListPage uses for news rows.
				sb.append("/api/PersonalNewsById");
				sb.append("?id=").append(id2);
				map.put("url", sb.toString());
				
				// Marking the row read before notifying the adapter redraws the clicked row gray
				// at once.
				getDBHelper().setBoolean("INFO_" + id2, true);
				mLstWrapper.notifyDataSetChanged();
				
				gotoInfoDetail(R.id.ixrira_stock, map, 4);
			}
		});
		mLstWrapper = new Wrapper(mListView.getAdapter()) {
			@Override
			public View getView(int position, Map<String, Object> map, int layoutId, View convertView) {
				convertView.setBackgroundResource(mItemSelector);
				TextView tvTitle = (TextView) convertView.findViewWithTag("title");
				if (tvTitle != null) {
					tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_INFOLIST_TEXTSIZE);
					String id2 = (String) map.get("id");
					
					// Read state is looked up on every redraw, so items read from
					// StockInfoListPage or StockMinePage also show gray here.
					boolean hasRead = getDBHelper().getBoolean("INFO_" + id2, false);
					if (hasRead) {
						tvTitle.setTextColor(FontUtils.COLOR_GRAY);
					} else {
						tvTitle.setTextColor(mTextColor);
					}
				}
				return super.getView(position, map, layoutId, convertView);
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
		requestNews();
	}
	
	public void requestNews() {
		// Requests only while the page is visible to the user and once a code is known.
		if (!getUserVisibleHint() || mCurrGoodsCode == null) return ;
		
		String code = mCurrGoodsCode;
		StringBuffer sb = new StringBuffer();
		sb.append(UrlConstant.URL_NEWSTOCK_BASE);
		sb.append("/api/PersonalNewsByCode");
		// Dropping the first two characters throws StringIndexOutOfBoundsException for a code
		// shorter than two characters.
		sb.append("?code=").append(code.substring(2));
		sb.append("&pagenum=").append(1);
		sb.append("&pagesize=").append(5);
		
		String url = sb.toString();
		
		HttpModel model = new HttpModel(url);
		model.setCacheType(QuoteConfig.getCacheStockInfoFlag());
		requestText(model, mEmptyHelper);
	}
	
	@Override
	protected void onHttpResponse(HttpModel model, Bundle result) {
		if (result != null) {
			String data = result.getString("data");
			if (mLstWrapper != null) {
				int totalCount = 0;
				
				// A parse failure is printed and leaves totalCount at 0, which then clears the
				// list just like an empty result.
				try {
					totalCount = JsonParseUtils.parseIntFrom("int[TotalCount]", data, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.i("StockNewsPage", "totalCount=" + totalCount);
				JSONArray arr = null;
				// A zero count yields an empty array, so the update leaves no rows rather than
				// keeping the previous ones.
				if (totalCount == 0) {
					arr = new JSONArray();
				} else {
					arr = JsonParseUtils.parseArrayFrom("obj[JsonList]", data);
				}
				
				mLstWrapper.updateData(arr, 0, 5);
				mLstWrapper.notifyDataSetChanged();
				
				// The more button is shown after every response, even when the count is zero.
				mMoreHelper.showMore(true);				
			}
		}
	}

	@Override
	protected void receiveNewData(PageIntent intent) {
		// New arguments replace the code and trigger an immediate refetch.
		if (intent == null || intent.getArguments() == null) return;
		
		Bundle bundle = intent.getArguments();
		receiveData(bundle);
		requestData();
	}
	
	@Override
	protected void receiveData(Bundle data) {
		if (data == null) return;
		
		if (data.containsKey("key_goodscode")) {
			mCurrGoodsCode = data.getString("key_goodscode");
		}
	}
	
	@Override
	public void onChangeTheme(int theme) {
		// Redrawing rows makes getView reapply the selector, text size and read colors of the new
		// theme.
		if (mLstWrapper != null) {
			mLstWrapper.notifyDataSetChanged();
		}
	}
}
