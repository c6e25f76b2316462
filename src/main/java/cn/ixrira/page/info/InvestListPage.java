/*
 * Lists investment articles page by page from a JSON feed, with pull-to-refresh, auto-load at the
 * bottom and a more button, and opens each item in the info detail page. requestInfo and
 * requestInfoMore set mStartPage and append it to the list URL, and requestInfoList chooses the
 * cache mode and result type. onHttpResponse caches network replies, adds cover-URL and
 * formatted-date fields to each item, then replaces or appends rows depending on mStartPage. Row
 * binding greys out items marked read and defers cover downloads while the list scrolls.
 */
package cn.ixrira.page.info;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.UrlConstant;
import cn.ixrira.data.json.ImageInfoListJson;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.utils.DateUtils;
import cn.ixrira.utils.FontUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.cache.CacheManager;
import com.gallenia.libs.cache.ImageLoader;
import com.gallenia.libs.cache.TextCache;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.log.Tracer;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.RefreshListView;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvestListPage extends PageImpl {

	
	private RefreshListView mLvNews = null;
	private Wrapper mNewsWrapper = null;
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	/**
	 * Page of the latest request; onHttpResponse replaces rows when it is 1 and appends otherwise.
	 */
	private int mStartPage = 1;
	/**
	 * Set by the scroll listener and read in getView to decide between a download and the
	 * placeholder.
	 */
	private boolean mIsScrolling = false;
	/**
	 * Cover-image load options; initData supplies their downloader.
	 */
	private ImageLoader.Options mInvestOptions = new ImageLoader.Options();
	
	public InvestListPage() {
		super();
	}

	@Override
	protected void initPage() {
		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestDataMore();
			}
		});
		
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestData();
			}
		});
		
		mLvNews = (RefreshListView)findViewById(R.id.investlist_listview);
		mLvNews.setOnAutoloadListener(new RefreshListView.OnAutoloadListener() {
			
			@Override
			public void onAutoload() {
				// Auto-load fires only when the more-helper reports that loading is allowed.
				if (mMoreHelper.canLoading())
				{
					requestDataMore();
				}
			}
		});
		mLvNews.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Going idle rebinds the visible rows, so covers skipped while scrolling are
				// requested now.
				if(scrollState == SCROLL_STATE_IDLE){
					mIsScrolling = false;
					Tracer.V("ZYL", "停止滚动......");
					mNewsWrapper.notifyDataSetChanged();
				}else{
					mIsScrolling = true;
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		mLvNews.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				requestData();
			}
			
			@Override
			public void beforeRefresh() {
				mLvNews.updateRefreshDate("更新时间:" + FORMAT_REFRESH.format(Calendar.getInstance().getTime()));
			}
			
			@Override
			public void afterRefresh() {
				
			}
		});
		mLvNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Excludes header and footer positions; data rows start after the header views,
				// e.g. with two headers, position 2 is the first item.
				if(position >= mLvNews.getHeaderViewsCount() && position < mNewsWrapper.getDataCount() + mLvNews.getHeaderViewsCount()){
					Map<String, Object> map = mNewsWrapper.getItem(position - mLvNews.getHeaderViewsCount());
					// This feed uses capitalized keys; getView reads the same "Id" key, so the
					// read flag set here greys that title.
					String infoId = String.valueOf(map.get("Id"));
					getDBHelper().setBoolean("INFO_"+infoId, true);
					mNewsWrapper.notifyDataSetChanged();
					// Whole item map goes to the detail page rather than just its id.
					gotoInfoDetail2(R.id.ixrira_frame, map);
				}
			}
		});
		mNewsWrapper = new Wrapper(mLvNews.getAdapter()) {
			
			@Override
			public View getView(int position, Map<String, Object> source, int layoutId,
					View v) {
				
				v.setBackgroundResource(mItemSelector);
				
				TextView titleText = (TextView)v.findViewWithTag("Title");
				if (titleText != null)
				{
					// Title is drawn in fake bold on every bind, whether or not it has been read.
					titleText.getPaint().setFakeBoldText(true);
					String id = String.valueOf(source.get("Id"));
					boolean infoReaded = getDBHelper().getBoolean("INFO_"+id, false);
					if (infoReaded)
					{
						titleText.setTextColor(FontUtils.COLOR_GRAY);
					}
					else
					{
						titleText.setTextColor(mTextColor);
					}
				}
				
				TextView summaryText = (TextView)v.findViewWithTag("Summary");
				if (summaryText != null)
				{
					summaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_INFOLIST_TEXTSIZE);
				}
				
				ImageView mItemCoverImg = (ImageView) v.findViewById(R.id.item_iv_cover);
				if (mItemCoverImg != null) {
					// Field is copied from FrontCover in onHttpResponse before the rows are bound.
					String url = (String) source.get("cover_img_url");
					Bitmap channelLogo = ImageLoader.getInstance(getContext()).loadBitmap(url);
					if (channelLogo != null) {
						mItemCoverImg.setImageBitmap(channelLogo);
					} else {
						// Downloads start only when the list is still; during a scroll the
						// placeholder is shown until the idle rebind.
						if (!mIsScrolling) {
							ImageLoader.getInstance(getContext()).loadToImageView(
									mItemCoverImg, 
									url, 
									R.drawable.img_default_invest,
									mInvestOptions);
						} else {
							mItemCoverImg.setImageResource(R.drawable.img_default_invest);
						}
					}
				}
				// Base wrapper binds the row's other fields after the styling above.
				return super.getView(position, source, layoutId, v);
			}
		};
	}
	
	@Override
	protected void initData() {
		
		mInvestOptions.imageDownloader = getImageDownloader();
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		
		// Fetches only when no rows are loaded, so returning from a detail page keeps the list.
		if (mNewsWrapper.getDataCount() == 0)
		{
			requestData();
		}
		
	}

	@Override
	protected void onPagePause() {
		super.onPagePause();
	}

	
	private void requestInfo() {
		// First page is requested with mStartPage reset, so its response replaces the rows.
		mStartPage = 1;
		String url = UrlConstant.URL_INFO_INVESTLIST + mStartPage;
		requestInfoList(url, mEmptyHelper);
	}
	
	private void requestInfoMore() {
		// Assumes 12 rows per page: 36 rows gives page 3 loaded and requests page 4; 37 rows
		// rounds up to page 4 and requests page 5.
		int count = mNewsWrapper.getDataCount();
		int currPage = 1;
		if (count % 12 == 0)
		{
			currPage = count / 12;
		}
		else
		{
			currPage = count / 12 + 1;
		}
		
		mStartPage = currPage + 1;
		String url = UrlConstant.URL_INFO_INVESTLIST + mStartPage;
		requestInfoList(url, mMoreHelper);
	}
	
	@Override
	public void requestData() {
		requestInfo();
	}
	
	public void requestDataMore() {
		requestInfoMore();
	}
	
	public void requestInfoList(final String url, AbstractNetworkHelper helper) {
		JsonModel jsonModel = new JsonModel(url);
		
		//缓存设置
		if (helper == mEmptyHelper) {
			// First-page loads use the configured info cache mode; load-more requests use cache
			// mode 0.
			jsonModel.setCacheType(QuoteConfig.getCacheInfoFlag());
		} else {
			jsonModel.setCacheType(0);
		}
		
		// Names the JsonData type to build, which onHttpResponse checks with instanceof.
		jsonModel.clazz = ImageInfoListJson.class.getName();
		
		requestJson(jsonModel, helper);
	}
	
	@Override
	protected void onHttpFinish(HttpModel model) {
		if (mLvNews != null)
		{
			mLvNews.onRefreshFinished();
		}
	}

	@Override
	protected void onHttpResponse(HttpModel model, Bundle bundle) {
		String url = model.getSourceUrl();
		JsonData data = (JsonData)bundle.getParcelable("data");
		
		if (data instanceof ImageInfoListJson)
		{
			ImageInfoListJson wsJson = (ImageInfoListJson)data;
			String dataJsonString = data.getJsonString();
			
			// Null or empty payload ends handling here: nothing is cached and the list and
			// more-helper stay as they were.
			if ((dataJsonString == null) || (dataJsonString.length() == 0)) return;
			
			boolean isCache = bundle.getBoolean("cache");
			
			CacheManager mCacheManager = getCacheManager();
			// Only network replies are stored, keyed by source URL, so cached data is not saved
			// again.
			if (!isCache)
			{
				TextCache cacheData = new TextCache();
				cacheData.setData(dataJsonString.getBytes());
				mCacheManager.saveCache(url, cacheData);
				mCacheManager.submitSave();
			}
			
			JSONArray newslistarray = wsJson.getInfoListArray();
			int count = wsJson.getTotalCount();
			
			if (newslistarray != null)
			{
				//取出封面图片的URL
				for (int i = 0; i < newslistarray.length(); i++) {
					JSONObject object = null;
					try {
						object = newslistarray.getJSONObject(i);
						String imgUrl = object.getString("FrontCover");
						object.put("cover_img_url", imgUrl);
						String createDate = DateUtils.formatInfoNewTime(object.getString("CreatedDate"));
						object.put("CreatedDate_New", createDate);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Latest request page decides between replacing the list and appending to it.
				if (mStartPage == 1)
				{
					mNewsWrapper.updateData(newslistarray);
				}
				else
				{
					mNewsWrapper.appendData(newslistarray);
				}
				
				mNewsWrapper.notifyDataSetChanged();

				// More button stays visible while the server total exceeds the loaded rows, e.g.
				// 40 total with 36 loaded.
				mMoreHelper.setLoadMoreHint(count, mNewsWrapper.getDataCount());
				mMoreHelper.showMore(count > mNewsWrapper.getDataCount());
			}
		}
	}

	@Override
	protected void onPageDestroy() {
		super.onPageDestroy();
		
		// Null checks allow destruction before initPage has created the helpers.
		if (mMoreHelper != null)
		{
			mMoreHelper.stopFlipping();
		}
		
		if (mEmptyHelper != null)
		{
			mEmptyHelper.stopFlipping();
		}
	}

	@Override
	public void onChangeTheme(int theme) {
		if (mNewsWrapper != null)
		{
			// Rebinding applies the new theme's text colour and selector to every visible row.
			mNewsWrapper.notifyDataSetChanged();
		}
	}
	

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int mmid = menuitem.getItemId();
		// Only menu item id 0 acts, closing the page.
		if (mmid == 0)
		{
			finish();
		}
	}
}
