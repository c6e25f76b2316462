/*
 * Shows a fundamentals list for the stock whose code arrives under key_goodscode. receiveData
 * stores the code, and requestJBM builds the PersonalFundamentals URL from it and requests a JSON
 * model. onHttpResponse then loads the returned array into the list. Rows have no click handling
 * and only get the theme's selector and text color.
 */
package cn.ixrira.page.quote.stock;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.UrlConstant;
import cn.ixrira.data.json.StockJBMJson;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;

import com.android.haitong.R;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.tangram.adapter.CommonAdapter;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.Map;

import org.json.JSONArray;

public class StockJBMPage extends PageImpl {
	
	private ListView mListView = null;
	private Wrapper mLstWrapper = null;

	private String mCurrGoodsCode = null;

	private InfoEmptyHelper mEmptyHelper = null;
	
	@Override
	protected void initPage() {
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				requestData();
			}
		});

		// 基本面信息列表
		mListView = (ListView) findViewById(R.id.stockjbm_listview);
		// 点击无事件
		
		mLstWrapper = new Wrapper((CommonAdapter) mListView.getAdapter()) {
			@Override
			public View getView(int position, Map<String, Object> map, int layoutId, View convertView) {
				convertView.setBackgroundResource(mItemSelector);
				TextView tvTitle = (TextView) convertView.findViewWithTag("title");
				if (tvTitle != null) {
					tvTitle.setTextColor(mTextColor);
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
		requestJBM();
	}
	
	private void requestJBM() {
		// Requests only while the page is visible to the user and a code is known; a skipped
		// request runs on a later resume or when new arguments arrive.
		if (!getUserVisibleHint() || mCurrGoodsCode == null) return ;
		
		String code = mCurrGoodsCode;
		StringBuffer sb = new StringBuffer();
		sb.append(UrlConstant.URL_NEWSTOCK_BASE);
		sb.append("/api/PersonalFundamentals");
		// The first two characters of the code are dropped; a code shorter than two characters
		// throws StringIndexOutOfBoundsException.
		sb.append("?code=").append(code.substring(2));
		
		String url = sb.toString();
		
		JsonModel model = new JsonModel(url);
		model.setCacheType(QuoteConfig.getCacheStockInfoFlag());
		model.clazz = StockJBMJson.class.getName();
		requestJson(model, mEmptyHelper);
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
	protected void onHttpResponse(HttpModel model, Bundle result) {
		JsonData jsonData = result.getParcelable("data");
		
		if (jsonData instanceof StockJBMJson) {
			StockJBMJson jbmData = (StockJBMJson) jsonData;
			JSONArray dataArr = jbmData.getDataArr();
			// A response without a data array leaves the current rows in place.
			if (dataArr != null) {
				mLstWrapper.updateData(dataArr);
				mLstWrapper.notifyDataSetChanged();
			}
		}
	}
	
	
	@Override
	public void onChangeTheme(int theme) {
		// Redrawing rows makes getView reapply the selector and text color of the new theme.
		if (mLstWrapper != null) {
			mLstWrapper.notifyDataSetChanged();
		}
	}
}
