/*
 * Shows the first rows of a per-stock list for the stock whose code arrives under key_goodscode;
 * the list is fetched as plain text and parsed here. requestMine builds the URL from
 * getStockCodeSegment of the code, and the more button hands the same URL to gotoInfoList with its
 * own title. Clicking a row marks it read under INFO_<id> in the DB helper and opens its detail
 * page, and read rows render gray. Each resume and each set of new arguments triggers a refetch.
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
 * 地雷
 */
public class StockMinePage extends PageImpl {
	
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
				// The more button opens a list page on the same URL that requestMine builds, with
				// no paging parameters.
				String code = mCurrGoodsCode;
				StringBuffer sb = new StringBuffer();
				sb.append("http://mnews.gw.com.cn/wap/data/ipad/stock/")
				.append(getStockCodeSegment(code))
				.append("/xxdl/1.json");
				
				String url = sb.toString();
				gotoInfoList(url, false, "地雷");
			}
		});
		
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				requestData();
			}
		});

		mListView = (ListView) findViewById(R.id.stockmine_listview);
		// 点击监听
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
				Map<String, Object> map = mLstWrapper.getItem(position);
				String id2 = (String) map.get("id");
				
				// Marking the row read before notifying the adapter makes it redraw gray at once;
				// the key format matches StockNewsPage and StockInfoListPage.
				getDBHelper().setBoolean("INFO_" + id2, true);
				mLstWrapper.notifyDataSetChanged();
				
				gotoInfoDetail(R.id.ixrira_stock, map);
			}
		});
		mLstWrapper = new Wrapper(mListView.getAdapter()) {
			@Override
			public View getView(int position, Map<String, Object> map, int layoutId, View convertView) {
				convertView.setBackgroundResource(mItemSelector);
				
				TextView tvTitle = (TextView) convertView.findViewWithTag("title");
				if (tvTitle != null) {
					tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_INFOLIST_TEXTSIZE);
					// 颜色修改
					String id2 = (String) map.get("id");
					
					// Read state comes from the DB helper each time a row is drawn, so flags set
					// by other pages show up on the next redraw.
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
		requestMine();
	}
	
	public void requestMine() {
		// Requests only while the page is visible to the user and once a code is known.
		if (!getUserVisibleHint() || mCurrGoodsCode == null) return ;
		
		String code = mCurrGoodsCode;
		StringBuffer sb = new StringBuffer();
		sb.append("http://mnews.gw.com.cn/wap/data/ipad/stock/")
		.append(getStockCodeSegment(code))
		.append("/xxdl/1.json");
		
		String url = sb.toString();
		HttpModel model = new HttpModel(url);
		model.setCacheType(QuoteConfig.getCacheStockInfoFlag());
		// The response is requested as text; onHttpResponse reads it from the data key and parses
		// it itself.
		requestText(model, mEmptyHelper);
	}
	
	@Override
	protected void onHttpResponse(HttpModel model, Bundle result) {
		if (result != null) {
			String data = result.getString("data");
			
			JSONArray arr = JsonParseUtils.parseArrayFrom("arr(0):arr[data]", data);
			// If the path finds no array, the old rows and the more button's state are left as
			// they were; otherwise the rows are replaced and the more button is always shown.
			if (arr != null) {
				mLstWrapper.updateData(arr, 0, 5);
				mLstWrapper.notifyDataSetChanged();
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
