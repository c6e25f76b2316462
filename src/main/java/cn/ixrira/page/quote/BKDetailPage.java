/*
 * Shows the stocks that belong to one sector in a sortable, paged, pull-to-refresh list, with the
 * sector's own quote rendered in a header above it. The sector code arrives in the page arguments:
 * receiveData resolves it to a Goods, and requestData then sends a quote request for the sector
 * plus a list request starting at mStartPosition. The first sector request is static, and its
 * completion in onDataFinish chains a dynamic one; later rounds ask only for dynamic data.
 * onDataResponse parses the binary list reply into Goods maps, replaces the adapter data and
 * recalculates the paging hint. The sort header, refresh, autoload and retry callbacks all share
 * mSortType, mRankType and mStartPosition, and each one re-enters requestData or requestDataMore.
 */
package cn.ixrira.page.quote;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.Goods;
import cn.ixrira.data.pkg.quote.DynamicPackage;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.pkg.quote.QuoteListPackage;
import cn.ixrira.data.pkg.quote.StaticPackage;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.SortHelper;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.tangram.helper.DataRenderHelper;
import com.gallenia.libs.widget.RefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 描述: 板块个股页面
 */
public class BKDetailPage extends PageImpl {
	
	/**
	 * Bundle key for the sector code. receiveData reads it and looks up the matching Goods, which
	 * requestData needs before it will send anything.
	 */
	public static final String EXTRA_KEY_BK_CODE = "key_bk_code";

	/** 行情列表 */
	private RefreshListView mLvQuote = null;
	/** 行情列表适配器 */
	private Wrapper mQuoteWrapper = null;
	/** 板块编号 */
	private String mBkCode = null;
	/** 提示助手 */
	private InfoEmptyHelper mEmptyHelper = null;
	/** 加载更多助手 */
	private InfoMoreHelper mMoreHelper = null;
	/** 商品 */
	private Goods mCurrGoods = null;
	/** 板块标签 */
	private TextView mTvBkName = null;
	/** 板块区 */
	private LinearLayout mBkArea = null;
	/** 刷新视图 */
	private ViewSwitcher mRefreshView = null;
	
	// 数据相关 -----------------------------------------------------------------------------
	/** 排序类型 */
	private int mSortType = 0;
	/** 排名方式
	 * 0--代码(无效) 1--涨幅 2--总量 3--总金额 4--最新价 */
	private int mRankType = 1;

	/** 行情列表排序助手 */
	private SortHelper mSortHelper = null;
	/** 最新 */
	private TextView mTvPrice = null;
	/** 涨幅 */
	private TextView mTvZf = null;
	/** 总量 */
	private TextView mTvVolume = null;
	/** 总金额 */
	private TextView mTvAmount = null;
	/** 商品头部容器 */
	private LinearLayout mHeadContainer = null;
	/** 已请求过静态数据 */
	private boolean mHasStaticData = false;
	
	// 分页 *************************************************************************************
	/** 本页起始编号 */
	private int mStartPosition = 0;
	/** 加载更多请求的起始编号 */
	private int mMoreStartPosition = 0;
	
	/**
	 * Must run before any request, because requestData, onDataResponse and the callbacks all use
	 * the list, the wrapper and the two helpers created here.
	 */
	@Override
	protected void initPage() {
		mTvPrice = (TextView)findViewById(R.id.item_tv_price);
		mTvZf = (TextView)findViewById(R.id.item_tv_zf);
		mTvVolume = (TextView)findViewById(R.id.item_tv_volume);
		mTvAmount = (TextView)findViewById(R.id.item_tv_amount);
		
		// All four column headers are registered with the same mode 3, and both the normal and the
		// selected text colour are gray, so the arrow images alone mark the active column.
		mSortHelper = new SortHelper();
		mSortHelper.setItemTextColor(getContext().getResources().getColor(R.color.txt_gray));
		mSortHelper.setItemSelectedTextColor(getContext().getResources().getColor(R.color.txt_gray));
		mSortHelper.clearSortItems();
		mSortHelper.addSortItem(mTvPrice, 3);
		mSortHelper.addSortItem(mTvZf, 3);
		mSortHelper.addSortItem(mTvVolume, 3);
		mSortHelper.addSortItem(mTvAmount, 3);

		// Picks the column that first shows a sort arrow. With the starting values mRankType 1 and
		// mSortType 0, the change column gets flag 2. Sort type 1 gives flag 1, and any other sort
		// type gives flag 4.
		TextView tvSort = null;
		if (mRankType == 1) {
			tvSort = mTvZf;
		}
		else if (mRankType == 17) {
			tvSort = mTvAmount;
		}
		
		if (tvSort != null) {
			if (mSortType == 0) {
				mSortHelper.setDefaultSort(tvSort, 2);
			}
			else if (mSortType == 1) {
				mSortHelper.setDefaultSort(tvSort, 1);
			}
			else {
				mSortHelper.setDefaultSort(tvSort, 4);
			}
		}
		
		mSortHelper.setImageFall(R.drawable.icon_sort_fall);
		mSortHelper.setImageRise(R.drawable.icon_sort_rise);
		mSortHelper.setOnSortListener(new SortHelper.OnSortListener() {
			
			@Override
			public void onSort(TextView tv, int flag) {
				// Reverses the mapping above: flag 2 gives sort type 0 and flag 1 gives 1, while
				// any other flag leaves mSortType unchanged. The rank type follows the tapped
				// column: price 4, change 1, volume 2, amount 3.
				if (flag == 2) {
					mSortType = 0;
				}
				else if (flag == 1) {
					mSortType = 1;
				}
					
				if (tv == mTvPrice) {
					mRankType = 4;
				}
				else if (tv == mTvZf) {
					mRankType = 1;
				}
				else if (tv == mTvVolume) {
					mRankType = 2;
				}
				else if (tv == mTvAmount) {
					mRankType = 3;
				}
				
				// 排序后从头开请求
				mStartPosition = 0;
				// The start index is reset and the list scrolled to the top so that the new order
				// is fetched from the first row, not from the page being viewed.
				mLvQuote.setSelection(0);
				requestData();
			}

		});
		
		mHeadContainer = (LinearLayout)findViewById(R.id.bkdetail_headercontainer);
		mTvBkName = (TextView)mHeadContainer.findViewWithTag("goodsname");
		
        // Taps on the footer's more button and autoload both use the same requestDataMore path.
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
				// Retry reruns the full request from the current mStartPosition, including the
				// sector quote.
				requestData();	// 刷新时提示，加载更多时不提示
			}

		});

		mLvQuote = (RefreshListView)findViewById(R.id.quotemain_lv_quote);
        mLvQuote.setOnAutoloadListener(new RefreshListView.OnAutoloadListener() {
			
			@Override
			public void onAutoload() {
		    	// Autoload fires only while the more helper reports that it can load.
		    	if (mMoreHelper.canLoading()) {
		    		requestDataMore();
				}
			}

		});
		
        mLvQuote.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Pull-to-refresh moves the window back by 15 rows, clamped at zero. For example,
				// a start of 30 becomes 15, and a start of 10 gives -5, which is clamped to 0.
				mStartPosition -= 15;
				if (mStartPosition < 0) {
					mStartPosition = 0;
				}
				
				requestData();
			}

			@Override
			public void beforeRefresh() {
				mLvQuote.updateRefreshDate("\u66f4\u65b0\u65f6\u95f4:" + getCurrRefreshTime());
			}

			@Override
			public void afterRefresh() {
			}

		});
        
        mLvQuote.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only positions inside [headers, headers + dataCount) are data rows. With 1
				// header and 20 rows, positions 1 to 20 map to data indexes 0 to 19, and taps
				// outside that range are ignored.
				if (position < mLvQuote.getHeaderViewsCount()
						|| position >= mQuoteWrapper.getDataCount() + mLvQuote.getHeaderViewsCount()) {
					return;
				}
				
				// Every loaded code is passed on together with the tapped index, so the quote page
				// receives the whole current list and not only the tapped stock.
				ArrayList<String> lstCodes = new ArrayList<String>();
				int size = mQuoteWrapper.getDataCount();
				String goodsCode = null;
				for (int i=0; i<size; i++) {
					goodsCode = (String)mQuoteWrapper.getItem(i).get("goodscode");
					lstCodes.add(goodsCode);
				}
				
				gotoQuote(lstCodes, position - mLvQuote.getHeaderViewsCount());
			}

		});
        
        // Applies the theme colour and list text sizes to each recycled row before the base
        // wrapper binds its data. Cells in the scroll area are set 2sp larger than the name.
        mQuoteWrapper = new Wrapper(mLvQuote.getAdapter()) {

			@Override
			public View getView(int position, Map<String, Object> item,
					int convertId, View convertView) {
				convertView.setBackgroundResource(SecurityHome.mItemSelector);
				
				TextView tvGoodsName = (TextView)convertView.findViewWithTag("goodsname");
				if (tvGoodsName != null) {
					tvGoodsName.setTextColor(mTextColor);
					tvGoodsName.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE);
				}
				
				LinearLayout content = (LinearLayout)convertView.findViewById(R.id.item_scrollcontent);
				if (content != null) {
					int childCount = content.getChildCount();
					View childView = null;
					for (int i=0; i<childCount; i++) {
						childView = content.getChildAt(i);
						if (childView instanceof TextView) {
							TextView tvChild = (TextView)childView;
							tvChild.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
						}
					}
				}
				
				return super.getView(position, item, convertId, convertView);
			}

		};
		
		// 指数
		TextView tvBkName = (TextView)findViewByTag("goodsname");
		// Tapping the sector name or the sector area opens the sector's own quote.
		tvBkName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoQuote(mCurrGoods.getGoodsCode());
			}

		});

		mBkArea = (LinearLayout)findViewById(R.id.bkdetail_ll_bkarea);
		mBkArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoQuote(mCurrGoods.getGoodsCode());
			}

		});
	}

	@Override
	protected void initData() {
	}

    @Override
	protected void receiveNewData(PageIntent intent) {
		// Both the intent and its arguments must be present. Otherwise the page keeps its current
		// sector and sends nothing.
		if (intent == null) {
			return ;
		}

		Bundle data = intent.getArguments();
		if (data == null) {
			return ;
		}
		
		receiveData(data);
    	requestData();
	}
	
	@Override
	protected void receiveData(Bundle data) {
		if (data == null) {
			return ;
		}
		
		// The Goods is looked up only when the key is present, so a Bundle without it leaves the
		// previous sector in place.
		if (data.containsKey(EXTRA_KEY_BK_CODE)) {
			mBkCode = data.getString(EXTRA_KEY_BK_CODE);
			mCurrGoods = getGoodsManager().getGoods(mBkCode);
		}

	}
    
    @Override
    protected void onPageResume() {
    	super.onPageResume();

    	// Renders the cached sector Goods into the header at once, then starts the rank task whose
    	// ticks arrive in onRankRefresh.
    	updateGoods();
    	startRankTask();
    }
    
    @Override
	protected void onRankRefresh() {
		// A periodic refresh is skipped while the more helper reports that it has started, so a
		// refresh does not replace rows that are being appended.
		if (mMoreHelper == null || !mMoreHelper.isStarted()) {
			requestData();
		}
	}
	
	private void updateGoods() {
		if (mCurrGoods != null) {
			DataRenderHelper helper = new DataRenderHelper();
			// DataRenderHelper fills the header container's views from the Goods map. It is called
			// again after each static or dynamic reply, once the Goods holds new values.
			helper.renderTo(mCurrGoods.toMap(), mHeadContainer);
		}
	}

	@Override
	public void requestData() {
		// Nothing is sent while the page is hidden or before a sector Goods is known.
		if (!getUserVisibleHint()) {
			return ;
		}
		
		if (mCurrGoods == null) {
			return ;
		}
		
		// 未请求过静态数据时，先请求静态数据
		if (!mHasStaticData) {
			requestStatic(mBkCode);
		}
		else {
			requestDynamic(mBkCode);
		}

		requestQuoteList(mStartPosition, false);
	}
	
	private void requestDataMore() {
    	// Continues from the current window, overlapping by 15 rows. With start 0 and 30 rows
    	// loaded, the request starts at 15. That value becomes mStartPosition only when the reply
    	// arrives.
    	mMoreStartPosition = mStartPosition + (mQuoteWrapper.getDataCount() - 15);
    	requestQuoteList(mMoreStartPosition, true);
	}

	private void requestQuoteList(int startPage, boolean isRequestMore) {
    	QuoteListPackage pkg = new QuoteListPackage(new QuoteFrameHead((short)0));
    	// The list type comes from the sector's mBkId. The reply is routed to the more helper for
    	// load-more requests and to the empty helper otherwise, so each one shows its own progress
    	// and error state.
    	pkg.setListType(mCurrGoods.mBkId);
    	pkg.setSortType(mSortType);
    	pkg.setRankType(mRankType);
    	pkg.setBitFlag(33279);
    	pkg.setStartPage(startPage);
    	pkg.setRequestMore(isRequestMore);
    	requestQuote(pkg, isRequestMore ? mMoreHelper : mEmptyHelper);
    }
	
    // 指定代码的动态数据 ************************************************************************
    public void requestDynamic(String goodsCode) {
    	// Sends no helper, so dynamic and static sector requests show no load or retry hints.
    	DynamicPackage pkg = new DynamicPackage(new QuoteFrameHead((short)0));
    	pkg.setGoodsCode(goodsCode);
    	requestQuote(pkg, null);
    }
    
    // 指定代码的静态数据 ************************************************************************
    public void requestStatic(String goodsCode) {
    	StaticPackage pkg = new StaticPackage(new QuoteFrameHead((short)0));
    	pkg.setGoodsCode(goodsCode);
    	requestQuote(pkg, null);
    }

	@Override
	public void onPageBarMenuItemSelected(int position, BarMenuItem menuitem) {
		int id = menuitem.getItemId();
		// Menu id 0 closes the page, and id 2 opens search in the main frame.
		if (id == 0) {
	    	finish();
		}
		else if (id == 2) {
			gotoSearch(R.id.ixrira_frame);
		}
	}
	
	@Override
	protected void onPageBarMenuCreated(int position, BarMenu menu) {
		// Menu item 3 hosts a ViewSwitcher. onDataStart shows child 1 while a request runs, and
		// onDataFinish shows child 0 again.
		BarMenuCustomItem refreshItem = (BarMenuCustomItem)menu.getItemById(3);
		mRefreshView = (ViewSwitcher)refreshItem.getCustomView();
		ImageView ivRefresh = (ImageView)mRefreshView.findViewById(R.id.titleitem_iv_refresh);
		ivRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestData();
			}
		});

	}
	
	@Override
	protected void onDataStart(DataPackageImpl pkg) {
		if (mRefreshView != null) {
			mRefreshView.setDisplayedChild(1);
		}
	}

	@Override
	protected void onDataFinish(DataPackageImpl pkg) {
		if (mRefreshView != null) {
			mRefreshView.setDisplayedChild(0);
		}
		
		// When a list request finishes, the pull-to-refresh state ends. When a static request
		// finishes, the dynamic request is sent, which completes the static-then-dynamic chain
		// that requestData starts.
		if (pkg instanceof QuoteListPackage) {
			mLvQuote.onRefreshFinished();
		}
		else if (pkg instanceof StaticPackage) {
			requestDynamic(mBkCode);
		}
	}

	@Override
	protected void onDataResponse(DataPackageImpl pkg) {
		if (pkg instanceof QuoteListPackage) {
			QuoteListPackage quoteListPkg = (QuoteListPackage)pkg;
			// The reply is read strictly in sequence. The header holds four shorts (list type,
			// field flags, total, row count), and then each row repeats a fixed field order, so
			// any change to the read order shifts every field after it.
			byte[] data = quoteListPkg.getResponseData(2955);
			if (data != null) {
				StructResponse response = new StructResponse(data);

				int listType = response.readShort();
				int flag = response.readShort();
				int total = response.readShort();
				int count = response.readShort();
				String goodsCode = null;
				Goods g = null;
				
				String goodsName = null;
				List<Map<String, Object>> goodsLst = new ArrayList<Map<String, Object>>();
				for (int i=0; i<count; i++) {
					goodsCode = response.readString();
					g = getGoodsManager().getGoods(goodsCode);
					goodsName = response.readString();
					// Each row updates the shared Goods object for that code in place, and a
					// snapshot of it is taken with toMap at the end of the row.
					g.setGoodsName(goodsName);

					g.mPriceDecimLen = response.readByte();
					g.mGoodsType = response.readByte();
					g.mLastPrice = response.readInt();
					g.mOpen = response.readInt();

					g.mCurrPrice = response.readInt();
					g.mHigh = response.readInt();
					g.mLow = response.readInt();
					g.mAmount = response.readInt();

					// 该列表类型多一个字段，跳过
					if (listType == 105) {
						response.readShort();
					}
					
					// 总量标志
					if ((flag >>> 0 & 0x01) != 0) {
						g.mVolUnit = response.readShort();
						g.mVolume = response.readInt();
					}

					// 净值标志
					if ((flag >>> 1 & 0x01) != 0) {
						g.mNP = response.readInt();
					}
					
					if ((flag >>> 2 & 0x01) != 0) {
						g.mCurrVolume = response.readInt();
					}
						
					if ((flag >>> 3 & 0x01) != 0) {
						g.mLB = response.readShort();
					}
					
					if ((flag >>> 4 & 0x01) != 0) {
						g.mHSL = response.readShort();
					}
					
					if ((flag >>> 5 & 0x01) != 0) {
						g.mZhangSu = response.readShortWithSign();
					}
					
					if ((flag >>> 6 & 0x01) != 0) {
						g.mWB = response.readShortWithSign();
					}
					
					if ((flag >>> 7 & 0x01) != 0) {
						g.mMineNum = response.readByte();
					}
					
					// 市盈率
					if ((flag >>> 8 & 0x01) != 0) {
						g.mSYL = response.readIntWithSign();
						g.mSJL = response.readIntWithSign();
					}
					
					// 昨日持仓，最新持仓
					if ((flag >>> 13 & 0x01) != 0) {
						g.mLastCC = response.readInt();
						g.mLastClosePrice = response.readInt();	// 昨结算
						g.mCC = response.readInt();
						g.mClosePrice = response.readInt();	// 结算
					}
					
					// 证金标志
					if ((flag >>> 15 & 0x01) != 0) {
						int b = response.readByte();
						g.mMarginFlag = b;
					}

					// Derived as current minus previous position, so 1200 and 1000 give 200. It is
					// computed even when bit 13 is clear, using whatever values the Goods already
					// holds.
					g.mZC = g.mCC - g.mLastCC;
					goodsLst.add(g.toMap());
				}

				if (quoteListPkg.isRequestMore()) {
					// Only a load-more reply moves the window start. A normal reply keeps the
					// start the request used.
					mStartPosition = mMoreStartPosition;
				}
				mQuoteWrapper.updateData(goodsLst);
				mQuoteWrapper.notifyDataSetChanged();

				// 修正加载更多
				mMoreHelper.showMore((total > mQuoteWrapper.getDataCount() + mStartPosition));
				
				// 设置加载提示
				mMoreHelper.setLoadMoreHint(total, mQuoteWrapper.getDataCount() + mStartPosition);
				
				// 静默刷新
				if (quoteListPkg.isRequestMore()) {
					// After appending, the selection moves back 15 rows to follow the overlap
					// added by requestDataMore.
					mLvQuote.setSelection(mLvQuote.getFirstVisiblePosition() - 15);
				}
			}
		}
		else if (pkg instanceof StaticPackage) {
			updateGoods();
			// Once the static reply has been applied, later requestData calls ask only for dynamic
			// sector data.
			mHasStaticData = true;
		}
		else if (pkg instanceof DynamicPackage) {
			updateGoods();
		}
	}
	
	@Override
	public void onChangeTheme(int theme) {
		if (mTvBkName != null) {
			mTvBkName.setTextColor(mTextColor);
			mTvBkName.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE);
		}
		
		LinearLayout content = (LinearLayout)findViewById(R.id.bkdetail_ll_bkarea);
		if (content != null) {
			int childCount = content.getChildCount();
			View childView = null;
			for (int i=0; i<childCount; i++) {
				childView = content.getChildAt(i);
				if (childView instanceof TextView) {
					TextView tvChild = (TextView)childView;
					tvChild.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
				}
			}
		}
	}

}
