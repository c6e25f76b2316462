/*
 * Shows the notice list in a pull-to-refresh list that pages in 20 rows at a time, either when the
 * list auto-loads near its end or when the "more" control is tapped. Pull-to-refresh, retry and an
 * empty list on resume request page 1; onHttpResponse replaces the rows for page 1 and appends
 * them otherwise. Read state is stored per notice id under "INFO_" keys, set when a row is opened
 * and read back in getView to grey the title.
 */
package cn.ixrira.page.info;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.UrlConstant;
import cn.ixrira.data.json.NoticeListJson;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.utils.FontUtils;

import com.android.haitong.R;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.RefreshListView;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;

/**
 * 通知公告
 */
public class NoticeListPage extends PageImpl
{
	private RefreshListView mLvNews = null;
	private Wrapper mNewsWrapper = null;
	
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	
    /**
     * Page most recently requested; decides in onHttpResponse whether the rows replace or extend
     * the list.
     */
    private int mStartPage = 1;
	
	public NoticeListPage()
	{
	}
	
	@Override
	protected void initPage() 
	{
		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
			    requestDataMore();
			}
			
		});
		
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
			    requestData();
			}
			
		});
		
		mLvNews = (RefreshListView) findViewById(R.id.noticelist_listview);
		mLvNews.setOnAutoloadListener(new RefreshListView.OnAutoloadListener()
		{
			
			@Override
			public void onAutoload() 
			{
				// canLoading keeps auto-load from starting a request when the more helper reports
				// it cannot load.
				if(mMoreHelper.canLoading())
				{
				    requestDataMore();
				}
			}
			
		});
		
		mLvNews.setOnRefreshListener(new RefreshListView.OnRefreshListener()
		{

			@Override
			public void beforeRefresh() 
			{
				// Stamps the refresh header with the current time before each pull-to-refresh.
				mLvNews.updateRefreshDate("更新时间:" + FORMAT_REFRESH.format(Calendar.getInstance().getTime()));
			}

			@Override
			public void afterRefresh() 
			{
			}

			@Override
			public void onRefresh() 
			{
			    requestData();
			}
			
		});
		
		mLvNews.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// Ignores taps on header views and on any row past the data, such as footer views.
				if(position >= mLvNews.getHeaderViewsCount() && position < mNewsWrapper.getDataCount() + mLvNews.getHeaderViewsCount())
				{
					Map<String, Object> itemData = mNewsWrapper.getItem(position - mLvNews.getHeaderViewsCount());
					
					String hashId = String.valueOf(itemData.get("Id"));
					
					// Marks the notice read before opening it, so the title is grey when the list
					// is redrawn.
					getDBHelper().setBoolean("INFO_" + hashId, true);
					mNewsWrapper.notifyDataSetChanged();
					
					gotoNoticeDetail(R.id.ixrira_frame, itemData);
					
					mNewsWrapper.notifyDataSetChanged();
				}
			}
			
		});
		
		// Adapts the list's adapter to apply the text size and read/unread colour to the "Title"
		// view before the default binding.
		mNewsWrapper = new Wrapper(mLvNews.getAdapter())
		{

			@Override
			public View getView(int position, Map<String, Object> itemData,
					int layout, View view) 
			{
				view.setBackgroundResource(mItemSelector);

				TextView tvTitle = (TextView) view.findViewWithTag("Title");
				if(tvTitle != null)
				{
					tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_INFOLIST_TEXTSIZE);
					
					String hashId = String.valueOf(itemData.get("Id"));
					
					// Uses the same "INFO_" + Id key that the click handler writes.
					boolean isReaded = getDBHelper().getBoolean("INFO_" + hashId, false);
					if(isReaded)
					{
						tvTitle.setTextColor(FontUtils.COLOR_GRAY);
					}
					else
					{
						tvTitle.setTextColor(mTextColor);
					}
				}
				
				return super.getView(position, itemData, layout, view);
			}
			
		};
	}

	@Override
	protected void initData() 
	{
	}
	
	@Override
	protected void onPageResume()
	{
		super.onPageResume();
		
		// Unlike a full reload, resume fetches only when the list is empty, so scroll position and
		// loaded pages survive.
		if(mNewsWrapper.getDataCount() == 0)
        {
            requestData();
        }
	}
	
	/**
	 * 请求公告列表第一页
	 */
	private void requestNotice()
	{
	    mStartPage = 1;
	    String url = UrlConstant.URL_INFO_TZGG2 + mStartPage;
		
		requestNoticeList(url, mEmptyHelper);
	}
	
	/**
     * 请求公告列表更多页
     */
    private void requestNoticeMore()
    {
        // Pages are taken as 20 rows each, rounding a partial page up. For example, 40 rows gives
        // page 2, so page 3 is requested next; 41 rows gives page 3, so page 4 is requested.
        int count = mNewsWrapper.getDataCount();
        
        int currPage = 0;
        if(count % 20 == 0){
            currPage = count / 20;
        }else{
            currPage = count / 20 + 1;
        }
        
        //应该请求的页面是当前页的下一页
        mStartPage = currPage + 1;
        
        String url = UrlConstant.URL_INFO_TZGG2 + mStartPage;
        
        requestNoticeList(url, mMoreHelper);
    }
	
	@Override
	public void requestData() 
	{
	    requestNotice();
	}

	public void requestDataMore() 
	{
	    requestNoticeMore();
	}
	
	public void requestNoticeList(String url, AbstractNetworkHelper helper)
	{
		JsonModel jsonModel = new JsonModel(url);
		
		// Only first-page loads use the configured cache mode; "more" pages bypass it with type 0.
		if(helper == mEmptyHelper)
		{
			jsonModel.setCacheType(QuoteConfig.getCacheInfoFlag());
		}
		else
		{
			jsonModel.setCacheType(0);
		}
		
		jsonModel.clazz = NoticeListJson.class.getName();
		
		requestJson(jsonModel, helper);
	}

	@Override
	protected void onHttpResponse(HttpModel model, Bundle params) 
	{
		model.getSourceUrl();
		
		JsonData jsonData = (JsonData) params.getParcelable("data");
		
		if(jsonData instanceof NoticeListJson)
		{
			NoticeListJson infoListJson = (NoticeListJson)jsonData;
            
			JSONArray listData = infoListJson.getNoticeListArray();
			int totalCount = infoListJson.getTotalCount();
			
			// A null array leaves the rows and the more control unchanged, but the refresh
			// indicator is still finished below.
			if(listData != null)
			{
			    if(mStartPage == 1)
	            {
	                mNewsWrapper.updateData(listData);
	            }
	            else
	            {
	                mNewsWrapper.appendData(listData);
	            }
	            
	            mNewsWrapper.notifyDataSetChanged();
	            
	            // 加载更多
	            mMoreHelper.showMore(totalCount > mNewsWrapper.getDataCount());
			}

			// 刷新列表
			mLvNews.onRefreshFinished();
		}
	}
	
	@Override
	protected void onPageDestroy()
	{
		super.onPageDestroy();
		
		// Null checks cover a page destroyed before initPage created the helpers.
		if(mMoreHelper != null)
		{
			mMoreHelper.stopFlipping();
		}
		
		if(mEmptyHelper != null)
		{
			mEmptyHelper.stopFlipping();
		}
	}

	@Override
	public void onChangeTheme(int theme) 
	{
		// Redraws the rows so getView reapplies the new theme's selector and text colour.
		if(mNewsWrapper != null)
		{
			mNewsWrapper.notifyDataSetChanged();
		}
	}
}
