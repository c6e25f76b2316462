/*
 * Shows new-stock subscriptions in a pinned list, grouped under a heading row for each booking
 * start date, and opens a company page when a stock row is tapped. A load (first page, retry or
 * resume) resets mStartPage to 1 and requests page 1; the "more" control requests the page after
 * those already held. onHttpResponse turns each JSON page into heading and stock rows, then
 * replaces or appends them in the wrapper. mStartPage and mLastDate are shared between the request
 * methods and the response handler, so the response is read against the most recent request.
 */
package cn.ixrira.page.info;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.UrlConstant;
import cn.ixrira.data.json.NewStockListJson;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.utils.DateUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.cache.CacheManager;
import com.gallenia.libs.cache.TextCache;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.PinnedListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新股列表
 */
public class NewStockListPage extends PageImpl
{
    /**
     * 客户登录的类型
     */
    public static int S_LOGINTYPE = 0;
	
	/**
	 * The list may have header views, so list positions must have the header count subtracted to
	 * index into the wrapper data.
	 */
	private PinnedListView mLvNewStocks = null;
	/**
	 * Holds both heading rows (CommonAdapter_group 0) and stock rows (CommonAdapter_group 1) in
	 * display order.
	 */
	private Wrapper mNewStocksWrapper = null;
	
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	
	/**
	 * Page most recently requested; 1 means the response replaces the list, any other value means
	 * it is appended.
	 */
	private int mStartPage = 1;
	/**
	 * Booking date of the last row added, used to decide when a new heading row is needed; reset
	 * to empty on a first-page response.
	 */
	private String mLastDate = "";
	/**
	 * Formats the date shown in heading rows; the weekday name is appended separately.
	 */
	private SimpleDateFormat mDateFormater = new SimpleDateFormat("yyyy年MM月dd日");
	
	public NewStockListPage()
	{
	}

	@Override
	protected void initPage() 
	{
		// Wires the list, its row decoration and the more and retry helpers; the wrapper is
		// created after the click listener, which reads it only when a row is tapped.
		mLvNewStocks = (PinnedListView)findViewById(R.id.newstocklist_listview);
		mLvNewStocks.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// Example: with one header view, list position 3 is wrapper row 2.
				int newPos = position - mLvNewStocks.getHeaderViewsCount();
				
				Map<String, Object> map = mNewStocksWrapper.getData().get(newPos);
				
				// 1 表示股票条目，0 表示日期分组标题
				boolean isGroup = false;
				// Heading rows built in onHttpResponse carry 0 and stock rows 1, so only rows
				// marked 1 lead to the company page.
				if(map.containsKey("CommonAdapter_group"))
				{
					int groupType = (Integer)map.get("CommonAdapter_group");
					if(groupType == 1)
					{
						isGroup = true;
					}
				}
				
				if(isGroup)
				{
					// Stock rows keep the server's own JSON fields, so "ID" comes straight from
					// the response item.
					String newStockId = (String)map.get("ID");					//新股的ID号
					
					// 点击进入公司介绍页面
					Bundle bundle = new Bundle();
					bundle.putString("key_newstock_id", newStockId);	
					PageIntent intent = new PageIntent(NewStockListPage.this, PageUri.parseFromXml(getContext(), R.xml.page_newstockcompany));
					intent.setArguments(bundle);
					startPage(intent);
				}
				
			}
			
		});
		
		// Adapts the list's existing adapter so row views can be restyled before the default
		// binding in super.getView.
		mNewStocksWrapper = new Wrapper(mLvNewStocks.getAdapter())
		{

			@Override
			public View getView(int position, Map<String, Object> itemData,
					int layout, View view) 
			{
				int itemViewType = 0;
				if(itemData.containsKey("CommonAdapter_group"))
				{
					itemViewType = (Integer)itemData.get("CommonAdapter_group");
				}
				
				// Only stock rows get the selector background and the theme text colour on their
				// four tagged columns; heading rows are left to the default binding.
				if(itemViewType == 1)
				{
					view.setBackgroundResource(mItemSelector);
					
					TextView tvGoodsName = (TextView) view.findViewWithTag("SECUABBR");
					if (tvGoodsName != null) 
					{
						tvGoodsName.setTextColor(mTextColor);
					}
					
					TextView tvShare = (TextView) view.findViewWithTag("ISSUESHARE");
					if (tvShare != null) 
					{
						tvShare.setTextColor(mTextColor);
					}
					
					TextView tvPrice = (TextView) view.findViewWithTag("ISSUEPRICE");
					if (tvPrice != null) 
					{
						tvPrice.setTextColor(mTextColor);
					}
					
					TextView tvMoney = (TextView) view.findViewWithTag("CAPPLYSHAREPRICE");
					if (tvMoney != null) 
					{
						tvMoney.setTextColor(mTextColor);
					}
				}
				
				return super.getView(position, itemData, layout, view);
			}
			
		};
		
		// Tapping "more" fetches the next page and appends it.
		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
				requestNewStockListMore();
			}
			
		});
		
		// Retry from the empty or failed state reloads from page 1.
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
				requestData();
			}
			
		});
	}

	@Override
	protected void initData() 
	{
	}
	
	@Override
	protected void onPageResume()
	{
		super.onPageResume();
		
		// Every resume reloads page 1, replacing whatever rows are already shown.
		requestData();
	}

	@Override
	public void requestData() 
	{
		requestNewStockList();
	}

	@Override
	protected void receiveData(Bundle data) 
	{
		// Stored in a static field, so the value is shared by every instance of this page and
		// outlives it.
		if(data != null && data.containsKey("key_logintype"))
		{
		    S_LOGINTYPE = data.getInt("key_logintype");
		}
	}

	/**
	 * 申购列表第一页请求
	 */
	private void requestNewStockList()
	{
		// Resetting to 1 makes the response replace the list and clears mLastDate.
		mStartPage = 1;
		String url = UrlConstant.URL_NEWSTOCK_LIST + mStartPage;
		
		requestNewStockList(url, mEmptyHelper);
	}
	
	/**
	 * 申购列表更多页请求
	 */
	private void requestNewStockListMore()
	{
		int count = getStockCount();
		
		int currPage = 0;
		// Pages are taken as 8 stock rows each, rounding a partial page up. For example, 16 rows
		// gives page 2, so page 3 is requested next; 17 rows gives page 3, so page 4 is requested.
		// The date heading rows the wrapper also holds are not counted.
		if(count % 8 == 0){
			currPage = count / 8;
		}else{
			currPage = count / 8 + 1;
		}
		
		//应该请求的页面是当前页的下一页
		mStartPage = currPage + 1;
		
		String url = UrlConstant.URL_NEWSTOCK_LIST + mStartPage;
		
		requestNewStockList(url, mMoreHelper);
	}

	
	/**
	 * 请求申购列表
	 */
	public void requestNewStockList(String url, AbstractNetworkHelper helper)
	{
		JsonModel jsonModel = new JsonModel(url);
		
		// Only first-page loads use the configured cache mode; "more" pages use cache type 0.
		if(helper == mEmptyHelper)
		{
			jsonModel.setCacheType(QuoteConfig.getCacheInfoFlag());
		}
		else
		{
			jsonModel.setCacheType(0);
		}
		
		// Names the class the response is parsed into, which onHttpResponse checks with
		// instanceof.
		jsonModel.clazz = NewStockListJson.class.getName();
		
		requestJson(jsonModel, helper);
	}
	
	@Override
	protected void onHttpResponse(HttpModel model, Bundle params) 
	{
		String url = model.getSourceUrl();
		
		JsonData jsonData = (JsonData) params.getParcelable("data");
		
		if(jsonData instanceof NewStockListJson)
		{
			NewStockListJson stockListJson = (NewStockListJson)jsonData;
			
			String jsonStr = jsonData.getJsonString();
			// An empty or missing body leaves the list and the more control unchanged.
			if(jsonStr == null || jsonStr.length() == 0) return;
			
			boolean isFromCache = params.getBoolean("cache");
			
			// only cache the newest data!!!
			CacheManager cacheMgr = getCacheManager();
			// Only network responses are written to the cache, keyed by the request URL, so a
			// cached reply is never re-saved.
			if(!isFromCache)
			{
				TextCache textCache = new TextCache();
				textCache.setData(jsonStr.getBytes());
				cacheMgr.saveCache(url,	textCache);
				cacheMgr.submitSave();
			}
			
			// Clears the date so the first row of page 1 always starts a new heading.
			if(mStartPage == 1)
			{
			    mLastDate = "";
			}
			
			JSONArray listArray = stockListJson.getNewStockListArray();
			
			if(listArray == null) return;
			
			JSONArray listDataArray = new JSONArray();
			try
			{
			    // Example: items dated A, A, B become heading A, item, item, heading B, item. The
			    // first item of every response gets a heading, so an appended page opens with a
			    // heading even when its date matches the previous page's last row.
			    for(int i=0; i<listArray.length(); i++)
			    {
			        JSONObject itemObj = listArray.getJSONObject(i);
			        String bookDate = itemObj.getString("BOOKSTARTDATEON");
			        
			        if(i == 0 || mLastDate == null || mLastDate.length() == 0)
			        {
	                    mLastDate = bookDate;
	                    
			            try
		                {
			                // If the date cannot be parsed, no heading is added but mLastDate is
			                // still updated and the stock row is still added.
			                Date date = DateUtils.FORMAT_yyyy_MM_dd.parse(mLastDate);
			                
			                JSONObject groupObj = new JSONObject();
			                groupObj.put("BOOKSTARTDATEON", mDateFormater.format(date) + " " + DateUtils.getWeekName(date.getDay()));
			                groupObj.put("CommonAdapter_group", 0);
			                listDataArray.put(groupObj);
		                }
		                catch (ParseException e)
		                {
		                    e.printStackTrace();
		                }
			        }
			        else if(!mLastDate.equals(bookDate))
			        {
			            // A date change starts a new group.
			            mLastDate = bookDate;
			            
			            try
			            {
			                Date date = DateUtils.FORMAT_yyyy_MM_dd.parse(mLastDate);
			                
                            JSONObject groupObj = new JSONObject();
                            groupObj.put("BOOKSTARTDATEON", mDateFormater.format(date) + " " + DateUtils.getWeekName(date.getDay()));
                            groupObj.put("CommonAdapter_group", 0);
                            listDataArray.put(groupObj);
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }
			            
			        }
			        
			        // Marks the server item as a stock row so the wrapper, click handler and
			        // getStockCount can tell it from headings.
			        itemObj.put("CommonAdapter_group", 1);
		            listDataArray.put(itemObj);
	            }
			}
			catch(JSONException e)
			{
			    // A JSON error stops the loop; rows built before it are still shown.
			    e.printStackTrace();
			}
			
			
			int totalCount = stockListJson.getTotalCount();
			
			// Uses mStartPage from the latest request, not this response's URL, to choose between
			// replacing and appending.
			if(mStartPage == 1)
			{
				mNewStocksWrapper.updateData(listDataArray);
			}
			else
			{
				mNewStocksWrapper.appendData(listDataArray);
			}
			
			mNewStocksWrapper.notifyDataSetChanged();

			// 加载更多
			mMoreHelper.setLoadMoreHint(totalCount, getStockCount());
			// The "more" control stays visible while the server total exceeds the stock rows held.
			mMoreHelper.showMore(totalCount > getStockCount());
		}
	}
	
	/**
	 * 已载入的股票条数（不含日期分组标题）
	 */
	private int getStockCount()
	{
		int count = 0;
		for (Map<String, Object> item : mNewStocksWrapper.getData())
		{
			// Integer.valueOf(1).equals also handles rows with no group key, which are not
			// counted.
			if (Integer.valueOf(1).equals(item.get("CommonAdapter_group")))
			{
				count++;
			}
		}
		return count;
	}
	
	@Override
	public boolean needPauseAndResumeWhenSwitch()
	{
		// The page is not paused and resumed when switched.
		return false;
	}
	
	@Override
	public void onPageBarMenuItemSelected(int index, BarMenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		
		switch(itemId)
		{
		// Menu item 0 is the back action and closes this page; other items are ignored.
		case 0:
		{
			// Back
			finish();
			break;
		}
		default:
			break;
		}
	}

}
