/*
 * Shows a titled list loaded as JSON from a URL passed in the page bundle. receiveData reads the
 * URL, title, date and type; for type "3" it swaps the item layout and reveals the header area.
 * Each resume re-colours the title and requests the JSON, with optional caching, through the
 * empty-state helper. DataDetailJson.getDataArr reduces the response using the stored date and
 * type, and the resulting array replaces the list contents. receiveData uses the views and wrapper
 * created in initPage without null checks, so initPage has to run first.
 */
package cn.ixrira.page.quote.stock;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.json.DataDetailJson;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 数据详细信息页。
 */
public class DataDetailPage extends PageImpl
{
	/** 数据地址参数。 */
	public static final String EXTRA_KEY_URL = "key_url";
	/** 标题参数。 */
	public static final String EXTRA_KEY_TITLE = "key_title";
	/** 日期参数。 */
	public static final String EXTRA_KEY_DATE = "key_date";
	/** 数据类型参数。类型为"3"时使用另一种列表项布局并显示顶部区域。 */
	public static final String EXTRA_KEY_TYPE = "key_type";
	

	/** 控件：标题。 */
    private TextView mTvTitle = null;
    /** 从Intent当中获取的数据地址。 */
    private String mUrl = null;
    /** 从Intent当中获取的数据日期。 */
    private String mNewsDate = null;
    /** 从Intent当中获取的数据类型。 */
    private String mType = null;
    /** 控件：详细列表。 */
    private ListView mListView = null;
    /** ListView的装饰器。 */
    private Wrapper mWrapper = null;
    /** 界面助手：主要处理数据接收和无数据时的界面处理。 */
    private InfoEmptyHelper mEmptyHelper = null;
    /** 控件：顶部区域。 */
    private View mTopArea = null;
    
	/** {@inheritDoc} */
	@Override
	protected void initPage()
	{
		// Hidden by default; only receiveData with type "3" shows it again.
		mTopArea = findViewById(R.id.datadetail_headerarea);
		mTopArea.setVisibility(View.GONE);
		
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				requestData();
			}
		});
		
		mTvTitle = (TextView)findViewById(R.id.datadetail_tv_title);
		mListView = (ListView)findViewById(R.id.datadetail_listview);
		// Wraps the list's existing adapter. Before the base binding runs, every row gets the
		// current item selector background and its view tagged "value" gets the current text
		// colour.
		mWrapper = new Wrapper(mListView.getAdapter()) 
		{			
			@Override
			public View getView(int position, Map<String, Object> dataMap, int viewType, View convertView)
			{
				convertView.setBackgroundResource(mItemSelector);
				TextView tvTitle = (TextView) convertView.findViewWithTag("value");
				if(tvTitle != null)
				{
					tvTitle.setTextColor(mTextColor);
				}
				return super.getView(position, dataMap, viewType, convertView);
			}
		};		
	}

	/** {@inheritDoc} */
	@Override
	protected void receiveData(Bundle bundle)
	{
		// Keys absent from the bundle leave the earlier field values, and the title view,
		// unchanged.
		if(bundle == null)
			return;
		if(bundle.containsKey(EXTRA_KEY_URL))
			mUrl = bundle.getString(EXTRA_KEY_URL);
		if(bundle.containsKey(EXTRA_KEY_TITLE))
		{
			String title = bundle.getString(EXTRA_KEY_TITLE);
			mTvTitle.setText(title);
		}			
		if(bundle.containsKey(EXTRA_KEY_DATE))
			mNewsDate = bundle.getString(EXTRA_KEY_DATE);
		if(bundle.containsKey(EXTRA_KEY_TYPE))
			mType = bundle.getString(EXTRA_KEY_TYPE);
		
		// Type "3" replaces the item layout list with a single alternative layout; any other type
		// keeps the wrapper's default layouts.
		if("3".equals(mType))
		{
			List<Integer> lstViewItems = new ArrayList<Integer>();
			lstViewItems.add(R.layout.layout_datadetail_listitem1);		
			mWrapper.updateViewItems(lstViewItems);
		
			if( mTopArea != null )
				mTopArea.setVisibility(View.VISIBLE);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onPageResume()
	{
		super.onPageResume();
		
		// Reapplied on every resume so the title follows the current text colour.
		if(mTvTitle != null)
			mTvTitle.setTextColor(mTextColor);
		
		requestData();
	}
	
	/** {@inheritDoc} */
	@Override
	public void requestData()
	{
		// Each call builds a new model, so a retry from the empty-state helper or a resume repeats
		// the same request for mUrl.
		JsonModel model = new JsonModel(mUrl);
		model.clazz = DataDetailJson.class.getName();
		model.setCacheType(QuoteConfig.getCacheStockInfoFlag());//本地缓存
		requestJson(model, mEmptyHelper);
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onHttpResponse(HttpModel model, Bundle extData)
	{
		// Only a DataDetailJson payload is used. When getDataArr returns null for the stored date
		// and type, the list keeps its previous rows.
		JsonData jsonData = (JsonData) extData.getParcelable("data");
		
		if (jsonData instanceof DataDetailJson)
		{
			DataDetailJson data = (DataDetailJson)jsonData;	
			JSONArray dataArr = data.getDataArr(mNewsDate, mType);
			if(dataArr != null)
			{
				mWrapper.updateData(dataArr);
				mWrapper.notifyDataSetChanged();
			}			
		}
	}
	
	/**{@inheritDoc} */
	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem)
	{
		// Menu item 0 closes the page; other items are ignored.
		int itemId = menuitem.getItemId();
		switch (itemId)
		{
		case 0:
			finish();
			break;

		}		
	}
}
