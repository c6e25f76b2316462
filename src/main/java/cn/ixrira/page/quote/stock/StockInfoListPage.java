/*
 * Shows a paged, pull-to-refresh list of items for one stock, fetched from a URL that arrives
 * through receiveData together with a title. requestData loads the first page and clears
 * mInfoNextUrl, and requestDataMore loads whatever mInfoNextUrl holds. onHttpResponse uses that
 * same field to decide between replacing and appending rows, then derives the next page's URL from
 * the request it just answered. Row clicks build a detail URL from the item id, with an endpoint
 * chosen by the list kind detected from the incoming URL, then mark the item read in the DB helper
 * and open the detail page; read items render gray.
 */
package cn.ixrira.page.quote.stock;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.UrlConstant;
import cn.ixrira.data.json.StockInfoListJson;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.utils.FontUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.RefreshListView;

import java.util.Calendar;
import java.util.Map;

/**
 * 个股咨讯新闻列表页
 */
public class StockInfoListPage extends PageImpl {
	
	// 页面参数
	public static final String EXTRA_KEY_INFO_URL = "key_info_url";	
	/**
	 * Bundle key for the bar title; the URL passed under EXTRA_KEY_INFO_URL must have the page
	 * number and page size as the second and third query parameters, because onHttpResponse reads
	 * them by position.
	 */
	public static final String EXTRA_KEY_INFO_TITLE = "key_info_title";
	
	// URL资源类型
	private static final int URL_TYPE_NEWS = 0;
	private static final int URL_TYPE_NOTICE = 1;
	private static final int URL_TYPE_RESEARCH = 2;
	
	
	// UI变量 & Adapter
	private RefreshListView mLvStockInfos = null;	
	private Wrapper mStockInfosWrapper = null;
	
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	
	// 请求URL & 当前页面标题
	private String mInfoUrl = "";
	private String mInfoTitle = "个股资讯";
	/**
	 * URL of the next page, or null while the first page is loading; a null or empty value makes
	 * onHttpResponse replace the list and makes requestDataMore do nothing.
	 */
	private String mInfoNextUrl = null;
	/**
	 * Stays URL_TYPE_NEWS unless receiveData finds a notice or research pattern in the URL.
	 */
	private int mUrlType = URL_TYPE_NEWS;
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
		
		mLvStockInfos = (RefreshListView) findViewById(R.id.stockinfolist_listview);
		mLvStockInfos.setOnAutoloadListener(new RefreshListView.OnAutoloadListener() {
			@Override
			public void onAutoload() {
				// Auto-load goes ahead only when the more helper reports it can load, and
				// requestDataMore still does nothing until a first page has set mInfoNextUrl.
				if (mMoreHelper.canLoading()) {
					requestDataMore();
				}
			}
		});		
		mLvStockInfos.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				requestData();
			}
			
			@Override
			public void beforeRefresh() {
				// Stamps the refresh header with the current time before each pull-to-refresh.
				mLvStockInfos.updateRefreshDate("更新时间:" + FORMAT_REFRESH.format(Calendar.getInstance().getTime()));
			}
			
			@Override
			public void afterRefresh() {
			}
		});
		mLvStockInfos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions include the list's header views, so they are shifted by the header
				// count, and clicks on headers or on rows past the data are ignored; with one
				// header, position 1 maps to item 0.
				if (position >= mLvStockInfos.getHeaderViewsCount() 
						&& position < (mStockInfosWrapper.getDataCount() + mLvStockInfos.getHeaderViewsCount())) {
					Map<String, Object> map = mStockInfosWrapper.getItem(position - mLvStockInfos.getHeaderViewsCount());
					String id2 = (String) map.get("id");
					
					// 构造URL
					StringBuffer sb = new StringBuffer();
					sb.append(UrlConstant.URL_NEWSTOCK_BASE);
					
					// The info type passed to gotoInfoDetail follows the list kind: 4 for news, 6
					// for notices, 5 for research.
					int infoType = 0;
					switch(mUrlType) {
				    case URL_TYPE_NEWS:
				    	sb.append("/api/PersonalNewsById");
				    	infoType = 4;
				    	break;
				    case URL_TYPE_NOTICE:
				    	sb.append("/api/PersonalAnnouncementById");
				    	infoType = 6;
				    	break;
				    case URL_TYPE_RESEARCH:
				    	sb.append("/api/PersonalResearchById");
				    	infoType = 5;
				    	break;
				    default:
				    	break;
					}
					
					sb.append("?id=").append(id2);
					// The built URL is stored in the row's map so gotoInfoDetail receives it along
					// with the item.
					map.put("url", sb.toString());
					
					// The INFO_<id> key format is the one StockMinePage and StockNewsPage also
					// use, so reading an item in any of them grays it in all three; notifying the
					// adapter redraws the row gray at once.
					getDBHelper().setBoolean("INFO_" + id2, true);
					mStockInfosWrapper.notifyDataSetChanged();
					
					gotoInfoDetail(R.id.ixrira_stock, map, infoType);
				}
			}
		});
		mStockInfosWrapper = new Wrapper(mLvStockInfos.getAdapter()) {
			@Override
			public View getView(int position, Map<String, Object> map, int layoutId, View convertView) {
				convertView.setBackgroundResource(mItemSelector);
				TextView tvTitle = (TextView) convertView.findViewWithTag("title");
				if (tvTitle != null) {
					tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_INFOLIST_TEXTSIZE);
					String id = (String) map.get("id");
					// Read state and the global text size are looked up on every redraw, so flags
					// set elsewhere show up the next time the row is drawn.
					boolean hasRead = getDBHelper().getBoolean("INFO_" + id, false);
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
	protected void initData() {
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Every resume reloads the first page, which resets paging and replaces the list.
		requestData();
	}
	
	@Override
	public void requestData() {
		// Without a URL from receiveData nothing is requested.
		if (mInfoUrl == null || mInfoUrl.length() == 0) {
			return;
		}

		// Clearing the next-page URL before the request makes onHttpResponse replace the rows
		// rather than append them.
		mInfoNextUrl = null;

		JsonModel model = new JsonModel(mInfoUrl);
		// The first page uses cache type 0, while later pages use the configured stock-info cache
		// flag.
		model.setCacheType(0);
		model.clazz = StockInfoListJson.class.getName();
		requestJson(model, mEmptyHelper);
	}
	
	private void requestDataMore() {
		if (mInfoNextUrl == null || mInfoNextUrl.length() == 0) {
			return;
		}

		JsonModel model = new JsonModel(mInfoNextUrl);
		model.setCacheType(QuoteConfig.getCacheStockInfoFlag());
		model.clazz = StockInfoListJson.class.getName();
		requestJson(model, mMoreHelper);
	}
	
	@Override
	protected void receiveData(Bundle data) {
		if (data == null) return;
		
		if (data.containsKey(EXTRA_KEY_INFO_URL)) {
			mInfoUrl = data.getString(EXTRA_KEY_INFO_URL);
			// Kind detection is by substring, checked in this order; a URL that matches none keeps
			// the previous type.
			if (mInfoUrl.contains("/api/PersonalNewsByCode")) {
				mUrlType = URL_TYPE_NEWS;
			} else if (mInfoUrl.contains("/api/PersonalAnnouncement")) {
				mUrlType = URL_TYPE_NOTICE;
			} else if (mInfoUrl.contains("/api/PersonalResearch")) {
				mUrlType = URL_TYPE_RESEARCH;
			}
		}
		if (data.containsKey(EXTRA_KEY_INFO_TITLE)) {
			mInfoTitle = data.getString(EXTRA_KEY_INFO_TITLE);
		}
	}
	
	@Override
	protected void onHttpResponse(HttpModel model, Bundle result) {
		if (result != null) {
			JsonData jsonData = result.getParcelable("data");
			if (jsonData instanceof StockInfoListJson) {
				StockInfoListJson stockinfo = (StockInfoListJson) jsonData;
				//获取列表
				if (mInfoNextUrl == null || mInfoNextUrl.length() == 0) {
					mStockInfosWrapper.updateData(stockinfo.getInfoListArray());
				} else {
					mStockInfosWrapper.appendData(stockinfo.getInfoListArray());
				}
				mStockInfosWrapper.notifyDataSetChanged();				
				
				//获取下一页地址
				String url = model.getSourceUrl();
				// Paging reads the answered request's own URL. For
				// ...?code=abc&pagenum=2&pagesize=20 with TotalCount 45, 2*20=40 is below 45, so
				// the more button stays and the next URL asks for pagenum=3. At page 3, 60 is not
				// below 45 and the button is hidden.
				String substr = url.substring(url.indexOf('?') + 1);
				String[] params = substr.split("&");
				int pageNum = Integer.parseInt(params[1].split("=")[1]);
				int pageSize = Integer.parseInt(params[2].split("=")[1]);
				int totalCount = stockinfo.getTotalCount();
				mMoreHelper.showMore( (pageNum * pageSize) < totalCount );				
				mInfoNextUrl = url.replace("pagenum=" + pageNum, "pagenum=" + (pageNum + 1));
			}
		}
	}
	
	@Override
	protected void onHttpFinish(HttpModel model) {
		if (mLvStockInfos != null) {
			// Ends the list's refresh state once a request has finished.
			mLvStockInfos.onRefreshFinished();
		}
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int id = menuitem.getItemId();
		// Item id 0 is the back item.
		if (id == 0) {// 返回
			finish();
		}
	}

	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu menu) {
		// Item id 1 is cast to a text item and shows mInfoTitle, which keeps its default unless
		// receiveData supplied a title.
		BarMenuTextItem titleItem = (BarMenuTextItem) menu.getItemById(1);
		titleItem.getItemView().setText(mInfoTitle);
	}
	
	@Override
	public boolean needPauseAndResumeWhenSwitch() {
		return false;
	}
}
