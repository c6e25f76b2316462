/*
 * Shows a paged, pull-to-refresh list of top news items fetched as JSON, greys out items already
 * read and opens each item in an in-app browser. requestInfo and requestInfoMore set mStartPage
 * and build the page URL, and requestInfoList picks the cache mode and result type. onHttpResponse
 * caches network replies, rewrites each item's summary and date, then replaces or appends rows
 * according to mStartPage. Because the response reads mStartPage, it must be set before the
 * request is sent. Cover images load lazily: downloads are skipped while the list scrolls and
 * retried when it goes idle.
 */
package cn.ixrira.page.info;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.json.InfoWSLiveJson;
import cn.ixrira.data.json.InfoWSTopNewsListJson;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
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

public class InfoTopListPage extends PageImpl {

	private RefreshListView mLvNews = null;
	private Wrapper mNewsWrapper = null;
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	/**
	 * Page number of the latest request; 1 makes the response replace the list, and any higher
	 * page makes it append.
	 */
	private int mStartPage = 1;
	/**
	 * True while the list is moving; getView reads it to skip cover downloads during a fling.
	 */
	private boolean mIsScrolling = false;
	/**
	 * Shared load options for cover images; initData fills in its downloader.
	 */
	private ImageLoader.Options mNewsLiveOptions = new ImageLoader.Options();
	
	public InfoTopListPage() {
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
		
		mLvNews = (RefreshListView)findViewById(R.id.topnewslist_listview);
		mLvNews.setOnAutoloadListener(new RefreshListView.OnAutoloadListener() {
			
			@Override
			public void onAutoload() {
				// Auto-load at the list bottom starts the next page only when the more-helper
				// allows loading.
				if (mMoreHelper.canLoading())
				{
					requestDataMore();
				}
			}
		});
		mLvNews.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// On idle, every visible row is rebound so that covers shown only as placeholders
				// during the scroll now start their real download.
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
				// Positions count header views, so only positions from the header count up to
				// header count plus data count are data rows; e.g. with one header and 12 items,
				// positions 1 to 12 are accepted and 0 or footer positions are ignored.
				if(position >= mLvNews.getHeaderViewsCount() && position < mNewsWrapper.getDataCount() + mLvNews.getHeaderViewsCount()){
					String newsId = String.valueOf(mNewsWrapper.getItem(position - mLvNews.getHeaderViewsCount()).get("id"));
					String uri = "http://cooperations.wallstreetcn.com/haitong/node/"+ newsId;
					// Read flag is stored under "INFO_" plus the item id, the same key getView
					// checks; the refresh right after greys the title before the browser opens.
					getDBHelper().setBoolean("INFO_"+newsId, true);
					mNewsWrapper.notifyDataSetChanged();
					gotoWebBrowser(R.id.ixrira_frame, uri, "要闻", false);
				}
			}
		});
		mNewsWrapper = new Wrapper(mLvNews.getAdapter()) {
			
			@Override
			public View getView(int position, Map<String, Object> source, int layoutId,
					View v) {
				
				v.setBackgroundResource(mItemSelector);
				
				TextView tv = (TextView)v.findViewWithTag("title");
				if (tv != null)
				{
					String id = String.valueOf(source.get("id"));
					// An id with no stored flag counts as unread and keeps the theme text colour.
					boolean readed = getDBHelper().getBoolean("INFO_"+id, false);
					if (readed)
					{
						tv.setTextColor(FontUtils.COLOR_GRAY);
					}
					else
					{
						tv.setTextColor(mTextColor);
					}
				} 
				
				TextView summary = (TextView)v.findViewWithTag("summary");
				if (summary != null)
				{
					summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_INFOLIST_TEXTSIZE);
				}
				
				ImageView mItemCoverImg = (ImageView) v.findViewById(R.id.item_iv_cover);
				if (mItemCoverImg != null) {
					String url = (String) source.get("imageUrl");
					// Tries the bitmap the loader already holds first; only on a miss does it
					// download or show the placeholder.
					Bitmap channelLogo = ImageLoader.getInstance(getContext()).loadBitmap(url);
					if (channelLogo != null) {
						mItemCoverImg.setImageBitmap(channelLogo);
					} else {
						Tracer.V("ZYL", "请求图片:" + url);
						// Skipping the download while scrolling avoids fetching covers for rows
						// that only fly past; the idle handler triggers the download later.
						if (!mIsScrolling) {
							ImageLoader.getInstance(getContext()).loadToImageView(
									mItemCoverImg, 
									url, 
									R.drawable.img_default_invest,
									mNewsLiveOptions);
						} else {
							mItemCoverImg.setImageResource(R.drawable.img_default_invest);
						}
					}
				}
				// Base wrapper still binds the row's remaining fields after this custom styling.
				return super.getView(position, source, layoutId, v);
			}
		};
	}
	
	@Override
	protected void initData() {
		mNewsLiveOptions.imageDownloader = getImageDownloader();
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		
		// Loads only when the list is empty, so coming back from the browser keeps the current
		// rows.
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
		// Resets to the first page so that the response replaces any existing rows.
		mStartPage = 1;
		String url =  "http://api.wallstreetcn.com/v2/posts?type=news&status=published&cid=6&order=-created_at&limit=12&page="+ mStartPage;
		requestInfoList(url, mEmptyHelper);
	}
	
	private void requestInfoMore() {
		// Next page is derived from the loaded row count, assuming 12 rows per page: 24 rows means
		// page 2 is loaded, so page 3 is requested; 13 rows rounds up to page 2, also requesting
		// page 3; 0 rows requests page 1.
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
		String url =  "http://api.wallstreetcn.com/v2/posts?type=news&status=published&cid=6&order=-created_at&limit=12&page="+ mStartPage;
		requestInfoList(url, mMoreHelper);
	}
	
	@Override
	public void requestData() {
		requestInfo();
	}
	
	public void requestDataMore() {
		requestInfoMore();
	}
	
	private void requestCoverImg(final String url) {
		HttpModel model = new HttpModel(url);
		requestImage(model, null);
	}
	
	public void requestInfoList(final String url, AbstractNetworkHelper helper) {
		JsonModel jsonModel = new JsonModel(url);
		
		//缓存设置
		if (helper == mEmptyHelper) {
			// First-page loads, tied to the empty helper, use the configured info cache mode,
			// while load-more requests use mode 0.
			jsonModel.setCacheType(QuoteConfig.getCacheInfoFlag());
		} else {
			jsonModel.setCacheType(0);
		}
		
		// Class name tells the JSON layer which JsonData type to build; onHttpResponse matches
		// that type with instanceof.
		jsonModel.clazz = InfoWSTopNewsListJson.class.getName();
		
		requestJson(jsonModel, helper);
	}
	
	@Override
	protected void onHttpFinish(HttpModel model) {
		if (mLvNews != null)
		{
			// Ends the pull-to-refresh indicator once a request has finished.
			mLvNews.onRefreshFinished();
		}
	}

	@Override
	protected void onHttpResponse(HttpModel model, Bundle bundle) {
		String url = model.getSourceUrl();
		JsonData data = (JsonData)bundle.getParcelable("data");
		boolean isCache = bundle.getBoolean("cache");
		
		if (data instanceof InfoWSTopNewsListJson)
		{
			InfoWSTopNewsListJson wsJson = (InfoWSTopNewsListJson)data;
			String dataJsonString = data.getJsonString();
			
			CacheManager mCacheManager = getCacheManager();
			// Only replies from the network are saved, keyed by their source URL, so replayed
			// cache data is not written again.
			if (!isCache)
			{
				TextCache cacheData = new TextCache();
				cacheData.setData(dataJsonString.getBytes());
				mCacheManager.saveCache(url, cacheData);
				mCacheManager.submitSave();
			}
			
			JSONArray newslistarray = wsJson.getNewsListArray();
			int count = wsJson.getTotalCount();
			
			if (newslistarray != null)
			{
				// Each item is changed in place: its summary becomes plain text and a month-day
				// createdDate is added from its timestamp; a JSON error stops only the rest of
				// that item's changes.
				for (int i = 0; i < newslistarray.length(); i++) {
					JSONObject object = null;
					try {
						object = newslistarray.getJSONObject(i);
						object.put("summary",InfoNewsLivePage.htmlToPlain(object.getString("summary")));
						String createDate = (String)DateFormat.format("MM-dd", InfoWSLiveJson.getTimestamp(object));
						object.put("createdDate", createDate);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// First page replaces the list and later pages extend it, based on the page of the
				// latest request.
				if (mStartPage == 1)
				{
					mNewsWrapper.updateData(newslistarray);
				}
				else
				{
					mNewsWrapper.appendData(newslistarray);
				}
				
				mNewsWrapper.notifyDataSetChanged();

				// Compares the server's total with the loaded rows; e.g. 30 in total with 24
				// loaded keeps the more button visible, and 30 of 30 hides it.
				mMoreHelper.setLoadMoreHint(count, mNewsWrapper.getDataCount());
				mMoreHelper.showMore(count > mNewsWrapper.getDataCount());
			}
		}
	}

	@Override
	protected void onPageDestroy() {
		super.onPageDestroy();
		
		// Stops the helpers' flipping when the page is destroyed; the null checks cover
		// destruction before initPage has run.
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
		// Rebinding the rows reapplies theme-dependent values such as mTextColor and
		// mItemSelector.
		if (mNewsWrapper != null)
		{
			mNewsWrapper.notifyDataSetChanged();
		}
	}
	

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int mmid = menuitem.getItemId();
		// Menu item id 0 closes the page; other ids do nothing.
		if (mmid == 0)
		{
			finish();
		}
	}
}
