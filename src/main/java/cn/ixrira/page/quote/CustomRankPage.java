/*
 * Shows a list of stocks listed within the last year and keeps their quotes current. A JSON
 * request fills the code, name and Goods lists. Each Goods becomes a row map for the
 * Wrapper-backed list, and then the rank task is started. Quote packages then update the shared
 * Goods objects and rebuild every row. Tapping a sortable header sets mRankType and mSortType and
 * asks for data again. With more than 50 stocks, sorting is turned off and only the visible range
 * of codes is requested.
 */
package cn.ixrira.page.quote;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.Goods;
import cn.ixrira.data.GoodsComparator;
import cn.ixrira.data.OptionalInfo;
import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.UrlConstant;
import cn.ixrira.data.json.NewStockOneYearJson;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.pkg.quote.QuoteListPackage;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.SectionRefreshHelper;
import cn.ixrira.utils.FontUtils;
import cn.ixrira.utils.SortUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.cache.CacheManager;
import com.gallenia.libs.cache.TextCache;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.helper.SortHelper;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.FixedListView;
import com.gallenia.libs.widget.RefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** 行情-自选板块排行数据 */
public class CustomRankPage extends PageImpl {
	
	/**
	 * Bundle keys read by receiveData to set the initial rank type, sort type, code list and name
	 * list.
	 */
	public static final String EXTRA_KEY_RANK_TYPE = "key_customrank_type";
	public static final String EXTRA_KEY_SORT_TYPE = "key_sort_type";
	public static final String EXTRA_KEY_GOODSCODE_LIST = "key_goodscode_list";
	public static final String EXTRA_KEY_GOODSNAME_LIST = "key_goodsname_list";
	
	/** 报价列表对应的包装器 */
	private Wrapper mQuoteWrapper = null;
	
	/** 标题栏父布局 */
	private LinearLayout mHeaderContainer = null;
	/** 空数据辅助类 */
	private InfoEmptyHelper mEmptyHelper = null;
	/** 报价列表控件 */
	private FixedListView mLvQuote = null;
	
	/**
	 * Sort direction given to GoodsComparator and used to pick the default header state. It is 0
	 * after a SortHelper state of 2, 1 after a state of 1, and -1 once the list exceeds 50 stocks.
	 */
	private int mSortType = 0;
	/**
	 * Rank code chosen from the tapped header column; for example, tapping the price header sets
	 * 4. It is set to 0 when sorting is turned off for long lists.
	 */
	private int mRankType = 1;
	
	private SortHelper mSortHelper = null;
	private TextView mTvPrice = null;
	private TextView mTvZf = null;
	private TextView mTvZhangSu = null;
	private TextView mTvZhenFu = null;
	private TextView mTvVolume = null;
	private TextView mTvAmount = null;
	private TextView mTvLB = null;
	private TextView mTvWB = null;
	private TextView mTvSYL = null;
	private TextView mTvSJL = null;
	private TextView mTvHSL = null;
	
	/** 刷新图标 */
	private ViewSwitcher mRefreshView = null;
	
	/**
	 * Taken from DataModule in initData; getView reads it for name colouring, and the over-50
	 * branch writes the last rank and sort into it.
	 */
	private OptionalInfo mOptionalInfo = null;
	/** 接收上一页的的自选股代码 */
	private ArrayList<String> mLstCodes = new ArrayList<String>();
	/** 接收上一页的的自选股名称 */
	private ArrayList<String> mLstNames = new ArrayList<String>();
	
	/** 由自选股代码列表转换而成的Goods搜索集 */
	private List<Goods> mLstGoods = new ArrayList<Goods>();
	/** 分段刷新助手 */
	private SectionRefreshHelper mRefreshHelper = null;
	
	/**
	 * Sets up the sort helper, empty/retry view, pull-to-refresh, row clicks, row styling and
	 * section refresh. Every user action here ends in requestData.
	 */
	@Override
	protected void initPage() {
		
		mSortHelper = new SortHelper();
		mSortHelper.setImageFall(R.drawable.icon_sort_fall);
		mSortHelper.setImageRise(R.drawable.icon_sort_rise);
		mSortHelper.setOnSortListener(new SortHelper.OnSortListener() {
			
			@Override
			public void onSort(TextView tv, int sortType) {
				// SortHelper states other than 1 and 2 leave mSortType unchanged.
				if (sortType == 2) {
					mSortType = 0;
				} else if (sortType == 1) {
					mSortType = 1;
				}
				
				// The header views are matched by identity against the fields that
				// resetNormalHelper assigns. A view that matches none of them keeps the previous
				// mRankType.
				if (tv == mTvPrice) {
					mRankType = 4;
				} else if (tv==mTvZf) {
					mRankType = 1;
				} else if (tv==mTvZhangSu) {
					mRankType = 25;
				} else if (tv==mTvZhenFu) {
					mRankType = 22;
				} else if (tv==mTvVolume) {
					mRankType = 2;
				} else if (tv==mTvAmount) {
					mRankType = 3;
				} else if (tv==mTvLB) {
					mRankType = 20;
				} else if (tv==mTvWB) {
					mRankType = 26;
				} else if (tv==mTvSYL) {
					mRankType = 23;
				} else if (tv==mTvSJL) {
					mRankType = 24;
				} else if (tv==mTvHSL) {
					mRankType = 21;
				}
				// Has no effect until the wrapper holds at least one row, because requestData
				// checks the row count.
				requestData();
			}
		});
		
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestData();
			}
		});
		
		mHeaderContainer = (LinearLayout) findViewById(R.id.customrank_headercontainer);
		mLvQuote = (FixedListView) findViewById(R.id.customrank_lv_quote);
		mLvQuote.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				requestData();
			}
			
			@Override
			public void beforeRefresh() {
				mLvQuote.updateRefreshDate("更新时间:" + getCurrRefreshTime());
			}
			
			@Override
			public void afterRefresh() {
				
			}
		});
		mLvQuote.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
				// The list position is one ahead of the data row. For example, tapping position 3
				// passes index 2 to gotoQuote, together with the codes of every row in their
				// current order.
				if (index <= mQuoteWrapper.getDataCount()) {
					ArrayList<String> lstCodes = new ArrayList<String>();
					
					int size = mQuoteWrapper.getDataCount();
					for (int i = 0; i < size; i++) {
						String goodsCode = (String) mQuoteWrapper.getItem(i).get("goodscode");
						lstCodes.add(goodsCode);
					}
					gotoQuote(lstCodes, index-1);
				}
			}
		});

		// Adapter wrapper that restyles every row produced by the base Wrapper view.
		mQuoteWrapper = new Wrapper(mLvQuote.getAdapter()) {
			
			@Override
			public View getView(int position, Map<String, Object> map,
					int layoutId, View view) {
				View v = super.getView(position, map, layoutId, view);
				v.setBackgroundResource(SecurityHome.mItemSelector);
				
				/* 显示自选股名称 */
				String goodsCode = (String) map.get("goodscode");
				TextView tvGoodsName = (TextView) v.findViewWithTag("goodsname");
				if (tvGoodsName != null) {
					// A name is drawn in the optional-stock colour when OptionalInfo contains its
					// code; otherwise it uses the page text colour.
					if (mOptionalInfo.hasGoods(goodsCode)) {
						tvGoodsName.setTextColor(FontUtils.COLOR_TXT_OPTIONAL);
					} else {
						tvGoodsName.setTextColor(mTextColor);
					}
					tvGoodsName.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE);
				}
				
				/* 如果是标的物，则要显示两融标识图标 */
				TextView tvGoodsType = (TextView) v.findViewById(R.id.item_tv_goodstype);
				// The margin flag is changed only when the row map carries is_margin. INVISIBLE
				// keeps the icon's space so the columns stay aligned.
				if (tvGoodsType != null && map.containsKey("is_margin")) {
					boolean isMargin = (Boolean) map.get("is_margin");
					tvGoodsType.setTextSize(FontUtils.SIZE_FLAG_MARGIN);
					tvGoodsType.setVisibility(isMargin ? View.VISIBLE : View.INVISIBLE);
				}
				
				/** 逐笔有数据时，显示图标 */
				ImageView ivMineFlag = (ImageView) v.findViewById(R.id.item_tv_mineflag);
				if (ivMineFlag != null && map.containsKey("has_mines")) {
					boolean hasMines = (Boolean) map.get("has_mines");
					ivMineFlag.setVisibility(hasMines ? View.VISIBLE : View.INVISIBLE);
				}
				
				// Every TextView in the scrolling columns is set two sp larger than the name text
				// size.
				LinearLayout content = (LinearLayout) v.findViewById(R.id.item_scrollcontent);
				if (content != null) {
					int childCount = content.getChildCount();
					for (int i = 0; i < childCount; i++) {
						View childView = content.getChildAt(i);
						if (childView instanceof TextView) {
							TextView tvChild = (TextView) childView;
							tvChild.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE+2);
						}
					}
				}
				return v;
			}
		};
		
		// While a list section refreshes, the rank task is cancelled. Once the section is done it
		// is restarted, but only if rows exist.
		mRefreshHelper = new SectionRefreshHelper(mLvQuote);
		mRefreshHelper.setOnSectionRefreshListener(new SectionRefreshHelper.OnSectionRefreshListener() {
			
			@Override
			public void onSectionStart() {
				cancelRankTask();
			}
			
			@Override
			public void onSectionDone(int startIndex, int endIndex) {
				if (mQuoteWrapper.getDataCount()>0) {
					startRankTask();
				}
			}
		});
	}
	
	/**
	 * Only fetches OptionalInfo; getView and onHttpResponse use it without a null check.
	 */
	@Override
	protected void initData() {
		mOptionalInfo = DataModule.getInstance().getOptionalInfo();
	}
	
	/**
	 * Rebuilds the header on each resume. The stock list is fetched only while mLstGoods is empty;
	 * otherwise the rank task is restarted for the existing rows.
	 */
	@Override
	protected void onPageResume() {
		super.onPageResume();
		updateTableHeader();
		
		if(mLstGoods.size()==0){
			requestNewStockList();
		}else{
			startRankTask();
		}
	}
	
	/**
	 * Each list found in the bundle replaces the field outright rather than being merged into it.
	 */
	@Override
	protected void receiveData(Bundle extras) {
		if (extras != null) {
			if (extras.containsKey(EXTRA_KEY_RANK_TYPE)) {
				mRankType = extras.getInt(EXTRA_KEY_RANK_TYPE);
			}
			if (extras.containsKey(EXTRA_KEY_SORT_TYPE)) {
				mSortType = extras.getInt(EXTRA_KEY_SORT_TYPE);
			}
			if (extras.containsKey(EXTRA_KEY_GOODSCODE_LIST)) {
				mLstCodes = extras.getStringArrayList(EXTRA_KEY_GOODSCODE_LIST);
			}
			if (extras.containsKey(EXTRA_KEY_GOODSNAME_LIST)) {
				mLstNames = extras.getStringArrayList(EXTRA_KEY_GOODSNAME_LIST);
			}
		}
	}
	
	/** 开始请求数据 */
	@Override
	public void requestData() {
		// Asks for the range from one row before the first visible position to the last visible
		// one. requestCustomQuote clamps a negative start to 0.
		if (mQuoteWrapper.getDataCount() > 0) {
			requestCustomQuote(mLvQuote.getFirstVisiblePosition()-1, mLvQuote.getLastVisiblePosition());
		}
	}
	
	@Override
	protected void onRankRefresh() {
		requestData();
	}

	/**
	 * 请求最近新股的自选股列表
	 */
	private void requestNewStockList() {
		
		String url = UrlConstant.URL_NEWSTOCK_ONEYEAR;
		requestNewStockList(url, mEmptyHelper);
	}
	
	private void requestNewStockListMore() {
	}
	
	/** 请求最近一年新股json对象数据 */
	public void requestNewStockList(String url, AbstractNetworkHelper helper) {
		JsonModel model = new JsonModel(url);
		if (helper == mEmptyHelper) {
			model.setCacheType(QuoteConfig.getCacheInfoFlag());
		} else {
			model.setCacheType(0);
		}
		model.clazz = NewStockOneYearJson.class.getName();
		requestJson(model, helper);
	}
	
	/**
	 * Handles only NewStockOneYearJson results. It caches fresh responses, rebuilds the code, name
	 * and Goods lists, and then fills the list.
	 */
	@Override
	protected void onHttpResponse(HttpModel model, Bundle bundle) {
		String url = model.getSourceUrl();
		JsonData data = (JsonData) bundle.getParcelable("data");
		
		if (data instanceof NewStockOneYearJson) {
			/* 接収到网络请求的股票列表 */
			NewStockOneYearJson infoListJson = (NewStockOneYearJson) data;
			
			String dataJsonString = data.getJsonString();
			// An empty body returns before anything is cached or any list is cleared, so the
			// previous rows stay.
			if (dataJsonString==null || dataJsonString.length()==0) {
				return;
			}
			
			boolean isCache = bundle.getBoolean("cache");
			CacheManager cacheManager = getCacheManager();
			
			/* 非缓存的请求成功后，需要把相关数据保存到cache */
			if (!isCache) {
				TextCache textCache = new TextCache();
				textCache.setData(dataJsonString.getBytes());
				cacheManager.saveCache(url, textCache);
				cacheManager.submitSave();
			}
			
			List<NewStockOneYearJson.StockInfo> lstStockInfos = infoListJson.getStockInfos();
			// An empty stock list also leaves the previous data in place.
			if (lstStockInfos.size() > 0) {
				mLstCodes.clear();
				mLstNames.clear();
				mLstGoods.clear();
				for (int i = 0; i < lstStockInfos.size(); i++) {
					NewStockOneYearJson.StockInfo stockInfo = lstStockInfos.get(i);
					mLstCodes.add(stockInfo.mGoodsCode);
					mLstNames.add(stockInfo.mGoodsName);
					
					// Goods objects come from the goods manager. The JSON name is applied only
					// when the Goods has no name yet.
					Goods g = getGoodsManager().getGoods(stockInfo.mGoodsCode);
					if (!g.hasGoodsName()) {
						g.setGoodsName(stockInfo.mGoodsName);
					}
					mLstGoods.add(g);
				}
				
				// Above 50 stocks, the rank and sort are reset, stored in OptionalInfo, and the
				// header sorting is turned off. For example, 60 stocks give mRankType 0 and
				// mSortType -1; 50 stocks keep sorting on.
				if (mLstGoods.size() > 50) {
					mSortType = -1;
					mRankType = 0;
					
					mOptionalInfo.setLastRankType(mRankType);
					mOptionalInfo.setLastSortType(mSortType);
					
					mSortHelper.resetSortItems();
					mSortHelper.setSortEnabled(false);
				} else {
					mSortHelper.setSortEnabled(true);
				}
				
				List<Map<String, Object>> lst = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < mLstGoods.size(); i++) {
					lst.add(mLstGoods.get(i).toMap());
				}
				mQuoteWrapper.updateData(lst);
				mQuoteWrapper.notifyDataSetChanged();
				startRankTask();
			}
		}
	}
	
	/** 创建表头 */
	private void updateTableHeader() {
		mHeaderContainer.removeAllViews();
		mHeaderContainer.removeAllViewsInLayout();
		
		View v = View.inflate(getContext(), R.layout.listheader_normal, mHeaderContainer);
		mLvQuote.rebuildHeader((ViewGroup)v.findViewById(R.id.item_scrollcontent));
		mQuoteWrapper.updateViewItem(R.layout.listitem_normal);
		mQuoteWrapper.notifyDataSetChanged();
		
		resetNormalHelper(); // 一般行情排序字符集重设
	}
	
	/** 重设普通表格的排序帮助类 */
	private void resetNormalHelper() {
		// These lookups find the header views that were just inflated; SortHelper and onSort
		// compare against them.
		mTvPrice = (TextView) findViewById(R.id.item_tv_price);
		mTvZf = (TextView) findViewById(R.id.item_tv_zf);
		mTvZhangSu = (TextView) findViewById(R.id.item_tv_zhangsu);
		mTvZhenFu = (TextView) findViewById(R.id.item_tv_zhenfu);
		mTvVolume = (TextView) findViewById(R.id.item_tv_volume);
		mTvAmount = (TextView) findViewById(R.id.item_tv_amount);
		mTvLB = (TextView) findViewById(R.id.item_tv_lb);
		mTvWB = (TextView) findViewById(R.id.item_tv_wb);
		mTvSYL = (TextView) findViewById(R.id.item_tv_syl);
		mTvSJL = (TextView) findViewById(R.id.item_tv_sjl);
		mTvHSL = (TextView) findViewById(R.id.item_tv_hsl);
	
		mSortHelper.setItemTextColor(getContext().getResources().getColor(R.color.txt_gray));
		mSortHelper.setItemSelectedTextColor(getContext().getResources().getColor(R.color.txt_gray));
		mSortHelper.clearSortItems();
		mSortHelper.addSortItem(mTvPrice, 3);
		mSortHelper.addSortItem(mTvZf, 3);
		mSortHelper.addSortItem(mTvZhangSu, 3);
		mSortHelper.addSortItem(mTvZhenFu, 3);
		mSortHelper.addSortItem(mTvVolume, 3);
		mSortHelper.addSortItem(mTvAmount, 3);
		mSortHelper.addSortItem(mTvLB, 3);
		mSortHelper.addSortItem(mTvWB, 3);
		mSortHelper.addSortItem(mTvSYL, 3);
		mSortHelper.addSortItem(mTvSJL, 3);
		mSortHelper.addSortItem(mTvHSL, 3);
		
		TextView tvSort = null;
		// Only rank types 1, 17, 21 and 22 give a default highlighted column. Any other rank type
		// leaves no column marked.
		if (mRankType==1) {
			tvSort = mTvZf;
		} else if (mRankType==17) {
			tvSort = mTvAmount;
		} else if (mRankType==21) {
			tvSort = mTvHSL;
		} else if (mRankType==22) {
			tvSort = mTvZhenFu;
		}
		if (tvSort != null) {
			// Sort 0 becomes helper state 2 and sort 1 becomes state 1. Anything else, such as -1
			// after the over-50 reset, becomes state 4.
			if (mSortType==0) {
				mSortHelper.setDefaultSort(tvSort, 2);
			} else if (mSortType==1) {
				mSortHelper.setDefaultSort(tvSort, 1);
			} else {
				mSortHelper.setDefaultSort(tvSort, 4);
			}
		}
	}
	
	/** 当前自定义板块的行情推送分段请求 */
	protected void requestCustomQuote(int startPos, int endPos) {
		if (startPos < 0) { startPos = 0; }
		
		QuoteFrameHead frameHead = new QuoteFrameHead((short) 0);
		QuoteListPackage pkg = new QuoteListPackage(frameHead);
		
		pkg.setListType(107);
		int size = mLstGoods.size();
		
		String[] codes;
		// For a long list, the array is sized from the range, and the loop stops at the last
		// stock. For example, with 80 stocks, a range of 10 to 25 sends 16 codes.
		if (size > 50) {
			int count = 0;
			codes = new String[endPos-startPos + 1];
			for (int i = startPos; i <= endPos; i++) {
				if (i > size-1){
					break;
				}
				codes[count] = mLstGoods.get(i).getGoodsCode();
				count ++;
			}
		} else {
			codes = new String[size];
			for (int i = 0; i < size; i++) {
				codes[i] = mLstGoods.get(i).getGoodsCode();
			}
		}
		
		pkg.setGoodsCodes(codes);
		pkg.setBitFlag(33279);
		
		requestQuote(pkg, mEmptyHelper, 100);
	}
	
	/** 数据请求响应完毕的回调函数 */
	@Override
	protected void onDataFinish(DataPackageImpl pkg) {
		
		/* 更新刷新控件 */
		mLvQuote.onRefreshFinished();
		
		// mRefreshView stays null until the bar menu is created. Child 0 is shown when a request
		// ends, and onDataStart shows child 1.
		if (mRefreshView != null) {
			mRefreshView.setDisplayedChild(0);
		}
	}
	
	@Override
	protected void onDataStart(DataPackageImpl pkg) {
		if (mRefreshView != null) {
			mRefreshView.setDisplayedChild(1);
		}
	}
	
	/**
	 * Reads the quote records in the order they were written. The fixed fields come first, then
	 * optional groups chosen by the bits of flag.
	 */
	@Override
	protected void onDataResponse(DataPackageImpl pkg) {
		
		if (pkg instanceof QuoteListPackage) {
			byte[] data = ((QuoteListPackage) pkg).getResponseData(2955);
			if (data == null) {
				return;
			}
			StructResponse response = new StructResponse(data);
			int listType = response.readShort();
			int flag = response.readShort();
			// This short is read and discarded only to move the read position past it.
			response.readShort();
			int count = response.readShort();
			for (int i = 0; i < count; i++) {
				String goodsCode = response.readString();
				Goods g = getGoodsManager().getGoods(goodsCode);
				String goodsName = response.readString();
				g.setGoodsName(goodsName);
				g.mPriceDecimLen = response.readByte();
				g.mGoodsType = response.readByte();
				g.mLastPrice = response.readInt();
				g.mOpen = response.readInt();
				g.mCurrPrice = response.readInt();
				g.mHigh = response.readInt();
				g.mLow = response.readInt();
				g.mAmount = response.readInt();
				// List type 105 carries one extra short after the amount, which is skipped here.
				if (listType == 105) {
					response.readShort();
				}
				// Each flag bit adds its own fields. For example, if bits 0 and 3 are set, the
				// volume unit, the volume and then LB are read, in that order.
				if (((flag >>> 0) & 1) != 0) {
					g.mVolUnit = response.readShort();
					g.mVolume = response.readInt();
				}
				if (((flag >>> 1) & 1) != 0) {
					g.mNP = response.readInt();
				}
				if (((flag >>> 2) & 1) != 0) {
					g.mCurrVolume = response.readInt();
				}
				if (((flag >>> 3) & 1) != 0) {
					g.mLB = response.readShort();
				}
				if (((flag >>> 4) & 1) != 0) {
					g.mHSL = response.readShort();
				}
				if (((flag >>> 5) & 1) != 0) {
					g.mZhangSu = response.readShortWithSign();
				}
				if (((flag >>> 6) & 1) != 0) {
					g.mWB = response.readShortWithSign();
				}
				if (((flag >>> 7) & 1) != 0) {
					g.mMineNum = response.readByte();
				}
				if (((flag >>> 8) & 1) != 0) {
					g.mSYL = response.readIntWithSign();
					g.mSJL = response.readIntWithSign();
				}
				if (((flag >>> 13) & 1) != 0) {
					g.mLastCC = response.readInt();
					g.mLastClosePrice = response.readInt();
					g.mCC = response.readInt();
					g.mClosePrice = response.readInt();
				}
				if (((flag >>> 15) & 1) != 0) {
					int b = response.readByte();
					g.mMarginFlag = b;
				}
				// Computed for every record. When bit 13 is clear, it uses whatever mCC and
				// mLastCC the Goods already held.
				g.mZC = g.mCC - g.mLastCC;
			}
			
			// Sorts only when the list has 50 or fewer stocks, matching the point at which header
			// sorting is turned off.
			if (mLstGoods.size() <= 50){
				SortUtils.sort(mLstGoods, new GoodsComparator(mRankType, mSortType));
			}
			
			// Every row is rebuilt from mLstGoods, so rows are refreshed even when the response
			// covered only part of the list.
			List<Map<String, Object>> lst = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < mLstGoods.size(); i++) {
				lst.add(mLstGoods.get(i).toMap());
			}
			mQuoteWrapper.updateData(lst);
			mQuoteWrapper.notifyDataSetChanged();
		}
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		// Item 0 closes the page and item 2 opens search in the ixrira_frame container; other
		// items are ignored.
		int itemId = menuitem.getItemId();
		if (itemId == 0) {
			finish();
		} else if (itemId == 2) {
			gotoSearch(R.id.ixrira_frame);
		}
	}
	
	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu menu) {
		// Menu item 3 must be a custom item whose view is a ViewSwitcher. Keeping that view lets
		// the data callbacks switch the refresh icon, and tapping the icon asks for data again.
		BarMenuCustomItem refreshItem = (BarMenuCustomItem) menu.getItemById(3);
		mRefreshView = (ViewSwitcher) refreshItem.getCustomView();
		ImageView ivRefresh = (ImageView) mRefreshView.findViewById(R.id.titleitem_iv_refresh);
		ivRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestData();
			}
		});
	}
}
