/*
 * Shows a paged list of news posts fetched as JSON, twelve per page, with pull-to-refresh,
 * automatic and button-driven loading of more pages, read marking and cover images. requestData
 * resets mStartPage to 1, and requestDataMore derives the next page from how many items are
 * loaded. onHttpResponse later reads the same mStartPage to decide whether to replace or append
 * the list, so this field is the state that requests and responses share. Only first-page requests
 * go through mEmptyHelper and use the configured cache type, and fresh responses are saved to the
 * cache under their URL. Cover images are not fetched while the list scrolls; they load once
 * scrolling stops.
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
import cn.ixrira.data.json.InfoWSFolkMasterListJson;
import cn.ixrira.data.json.InfoWSLiveJson;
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
import com.gallenia.libs.utils.BitmapUtils;
import com.gallenia.libs.widget.RefreshListView;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolkMasterPage extends PageImpl {

	private RefreshListView mLvNews = null;
	private Wrapper mNewsWrapper = null;
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	
	/**
	 * A value of 1 makes the next response replace the list; any higher value makes it append.
	 */
	private int mStartPage = 1;//当前请求的页码
	
	private boolean mIsScrolling = false;// 是否正在滚动,控制滚动时不加载图片,优化滚动时的体验
	
	/**
	 * These shared image-loading options are used for covers. initData sets their downloader, so
	 * cover loading relies on initData having run.
	 */
	private ImageLoader.Options mNewsLiveOptions = new ImageLoader.Options();
	
	@Override
	protected void initPage() {
		
		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//加载更多资讯
				requestDataMore();
			}
			
		});
		
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//重试请求
				requestData();
			}
			
		});
		
		mLvNews = (RefreshListView)findViewById(R.id.folkmaster_listview);
		mLvNews.setOnAutoloadListener(new RefreshListView.OnAutoloadListener() {
			
			@Override
			public void onAutoload() {
				// Autoload at the end of the list checks the more helper first and only requests
				// the next page when canLoading returns true.
				if (mMoreHelper.canLoading()) {
					requestDataMore();
				}
			}
		});
		
		mLvNews.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When scrolling stops, the flag clears and the adapter is notified, so getView
				// runs again and starts the cover downloads it skipped during the scroll.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					mIsScrolling = false;
					Tracer.V("ZYL", "停止滚动......");
					//滚动停止的通知
					mNewsWrapper.notifyDataSetChanged();
				} else {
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
				//下拉刷新时刷新刷新时间
				mLvNews.updateRefreshDate( 
						"更新时间:" + FORMAT_REFRESH.format(Calendar.getInstance().getTime()));
			}

			@Override
			public void afterRefresh() {
				
			}
			
		});
		mLvNews.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				// Header and footer positions are ignored; the remaining index is shifted by the
				// header count to reach the data item.
				if (index < mLvNews.getHeaderViewsCount() || index >= (mNewsWrapper.getDataCount() + mLvNews.getHeaderViewsCount()))
					return;
				
				Map<String, Object> item = mNewsWrapper.getItem(index - mLvNews.getHeaderViewsCount());
				String infoId = String.valueOf(item.get("id"));
				String url = "http://cooperations.wallstreetcn.com/haitong/node/" + infoId;
				//更新数据库
				getDBHelper().setBoolean("INFO_" + infoId, true);
				mNewsWrapper.notifyDataSetChanged();
				gotoWebBrowser(R.id.ixrira_frame, url, "编辑推荐", false);
			}
			
		});
		mNewsWrapper = new Wrapper(mLvNews.getAdapter()) {

			@Override
			public View getView(int position, Map<String, Object> data,
					int viewId, View view) {
				view.setBackgroundResource(mItemSelector);
				
				/*标题*/
				TextView tvTitle = (TextView)view.findViewWithTag("title");
				if (tvTitle != null) {
					String id = String.valueOf(data.get("id"));
					//标题需要进行是否已读判断
					boolean hasRead = getDBHelper().getBoolean("INFO_" + id, false);
					if (hasRead) {
						tvTitle.setTextColor(FontUtils.COLOR_GRAY);
					} else {
						tvTitle.setTextColor(mTextColor);
					}
				}
				
				TextView tvSummary = (TextView)view.findViewWithTag("summary");
				if (tvSummary != null) {
					// Summary size is read in sp from a global setting on each bind, so a changed
					// setting appears on the next redraw.
					tvSummary.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_INFOLIST_TEXTSIZE);
				}
				
				ImageView ivCover = (ImageView) view.findViewById(R.id.item_iv_cover);
				if (ivCover != null) {
					final String imgUrl = (String) data.get("imageUrl");
					// A bitmap the loader already holds shows at once. Otherwise the placeholder
					// is set, and a download starts only when the list is not scrolling.
					Bitmap bmp = ImageLoader.getInstance(getContext()).loadBitmap(imgUrl);
					if (bmp != null) {
						// 缓存有图
						ivCover.setImageBitmap(bmp);
					} else {

						try{
							ivCover.setImageResource(R.drawable.img_default_invest);
						}catch(OutOfMemoryError e){
							e.printStackTrace();
							Bitmap bmp2 = BitmapUtils.readBitmapFromResource(getContext(),
									R.drawable.img_default_invest);
							ivCover.setImageBitmap(bmp2);
						}

						Tracer.V("ZYL", "请求图片:" + imgUrl);
						if (!mIsScrolling) {// 不是正在滚动才加载图片
							ImageLoader.getInstance(getContext()).loadToImageView(ivCover, imgUrl, R.drawable.img_default_invest, mNewsLiveOptions);
						} else {
							ivCover.setImageResource(R.drawable.img_default_invest);
						}
					}
				}
				return super.getView(position, data, viewId, view);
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
		// Only an empty list triggers a load, so coming back to the page keeps the pages already
		// loaded.
		if (mNewsWrapper.getDataCount() == 0)
			requestData(); //加载数据
	}
	
	@Override
	protected void onPagePause() {
		super.onPagePause();
	}
	
	/**
	 * 请求资讯
	 */
	private void requestInfo() {
		mStartPage = 1;//默认请求第1页
		
		requestInfoList("http://api.wallstreetcn.com/v2/posts?type=news&status=published&cid=11&order=-created_at&limit=12&page="
				+ mStartPage, mEmptyHelper);
	}
	
	/**
	 * 加载更多时资讯请求
	 */
	private void requestInfoMore() {
		
		int count = mNewsWrapper.getDataCount();
		int currPage;
		// Rounds the loaded count up to whole pages and asks for the page after that. For example,
		// 24 items count as page 2, so page 3 is requested; 25 items count as page 3, so page 4 is
		// requested.
		if (count % 12 == 0)
			currPage = count / 12;
		else
			currPage = count / 12 + 1;
		mStartPage = currPage + 1;
 
		requestInfoList("http://api.wallstreetcn.com/v2/posts?type=news&status=published&cid=11&order=-created_at&limit=12&page="
				+ mStartPage, mMoreHelper);
	}

	@Override
	public void requestData() {
		requestInfo();
	}
	public void requestDataMore() {
		requestInfoMore();
	}
	
	private void requestCoverImg(String url) {
		HttpModel model = new HttpModel(url);
		requestImage(model, null);
	}
	
	/**
	 * 资讯列表请求
	 * @param url
	 * @param helper
	 */
	public void requestInfoList(String url, AbstractNetworkHelper helper) {
		JsonModel model = new JsonModel(url);
		// The helper passed in tells first-page loads apart from load-more requests. Only
		// first-page loads use the configured cache type; later pages use cache type 0.
		if (helper == mEmptyHelper) {
			//第一次刷新需要进行缓存
			model.setCacheType(QuoteConfig.getCacheInfoFlag());
		} else {
			model.setCacheType(0);
		}
		
		model.clazz = InfoWSFolkMasterListJson.class.getName();
		requestJson(model, helper);
	}
	
	@Override
	protected void onHttpFinish(HttpModel model) {
		// 无论请求成功失败都要执行的操作
		if (mLvNews != null) {
			// This runs whether the request succeeded or failed, so the pull-to-refresh indicator
			// closes after any finished request.
			mLvNews.onRefreshFinished();
		}
	}
	
	@Override
	protected void onHttpResponse(HttpModel model,	Bundle bundle) {
		String url = model.getSourceUrl();
		JsonData data = (JsonData)bundle.getParcelable("data");
		boolean isCache = bundle.getBoolean("cache");
		
		if (data instanceof InfoWSFolkMasterListJson) {
			InfoWSFolkMasterListJson topNewsJson = (InfoWSFolkMasterListJson)data;
			String dataJsonString = data.getJsonString();
			// An empty JSON string leaves the list as it is.
			if (dataJsonString == null || dataJsonString.length() == 0) {
				//数据为空
			} else {
				CacheManager cacheManager = getCacheManager();
				// Only network responses are saved, keyed by request URL, so a response replayed
				// from the cache is not written again.
				if (!isCache) {
					TextCache textCache = new TextCache();
					textCache.setData(dataJsonString.getBytes());
					cacheManager.saveCache(url, textCache);
					cacheManager.submitSave();
				}
				
				JSONArray topNewsListArray = topNewsJson.getNewsListArray();
				int totalCount = topNewsJson.getTotalCount();
				if (topNewsListArray != null) {
					
					// Each post's summary is converted from HTML to plain text, and a
					// "createdDate" in MM-dd form is added from its timestamp. A JSONException on
					// one post is logged and the loop continues, which leaves that post partly
					// converted.
					for(int i=0;i<topNewsListArray.length();i++){
						try {
							JSONObject obj = topNewsListArray.getJSONObject(i);
							String summary = obj.getString("summary");
							summary = InfoNewsLivePage.htmlToPlain(summary);
							obj.put("summary", summary);
							String createDate = (String) DateFormat.format("MM-dd", InfoWSLiveJson.getTimestamp(obj));
							obj.put("createdDate", createDate);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					//数据有效
					if (mStartPage == 1) {
						mNewsWrapper.updateData(topNewsListArray);
					} else {
						mNewsWrapper.appendData(topNewsListArray);
					}
					mNewsWrapper.notifyDataSetChanged();
					
					//根据具体的总条数进行加载更多的设置
					mMoreHelper.setLoadMoreHint(totalCount, mNewsWrapper.getDataCount());
					// With a total of 30 and 24 loaded, the more control stays visible; once all
					// 30 are loaded, it is hidden.
					mMoreHelper.showMore(totalCount > mNewsWrapper.getDataCount());
				}
				return;
			}
		}
	}
	
	@Override
	protected void onPageDestroy() {
		super.onPageDestroy();
		
		// Both helpers stop flipping when the page is destroyed; each null check covers a helper
		// that initPage never created.
		if (mMoreHelper != null) {
			mMoreHelper.stopFlipping(); //停止动画轮询
		}
		
		if (mEmptyHelper != null) {
			mEmptyHelper.stopFlipping();
		}
	}
	
	@Override
	public void onChangeTheme(int theme) {
		// A theme change only redraws rows, so getView picks up the new text colour and item
		// background.
		if (mNewsWrapper != null)
			mNewsWrapper.notifyDataSetChanged();
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Item 0 closes the page; other item IDs are ignored.
		if (itemId == 0) {
			finish();
		}
	}

}
