/*
 * Shows a ranked quote list of goods, ordered by one of three column headers and fetched from the
 * server one window of QUOTE_LIST_SIZE rows at a time. Bundle extras set the first rank and sort
 * types, and onPageResume marks the matching header and starts the rank task. Header taps,
 * pull-to-refresh, retry, the title refresh button and the more footer all end in requestQuote.
 * Replies arrive in onDataResponse, which turns binary records into Goods maps for the Wrapper
 * adapter, while mStartPosition and mMoreStartPosition track which part of the whole ranking the
 * list shows.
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
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.pkg.quote.QuoteListPackage;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.utils.FontUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.SortHelper;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.RefreshListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MoneyRankPage extends PageImpl {

	public static final String EXTRA_KEY_RANK_TYPE = "key_rank_type";
	public static final String EXTRA_KEY_SORT_TYPE = "key_sort_type";

	private Wrapper mQuoteWrapper = null;
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	private RefreshListView mLvQuote = null;
	private DecimalFormat mZFFormater = new DecimalFormat("0.00%");
		
	/**
	 * Sort order sent to the server: 0 when the header helper reports type 2, 1 when it reports
	 * type 1.
	 */
	private int mSortType = 0;
	/**
	 * Rank column sent to the server: 1 for mTvZf, 4 for mTvPrice, 17 for mTvZj; onSort and
	 * updateHeader both depend on this mapping.
	 */
	private int mRankType = 1;
	private SortHelper mSortHelper = null;
	private TextView mTvZf = null;
	private TextView mTvPrice = null;
	private TextView mTvZj = null;
	/**
	 * Assigned in onPageBarMenuCreated, so it is null until the bar menu exists, which is why
	 * onDataStart and onDataFinish check it.
	 */
	private ViewSwitcher mRefreshView = null;
	
	/**
	 * 当前开始位置
	 */
	private int mStartPosition = 0;
	/**
	 * 加载更多请求的开始位置
	 */
	private int mMoreStartPosition = 0;

	/**
	 * One page of rows; also the step for pull-to-refresh and the overlap used when loading more.
	 */
	private static final int QUOTE_LIST_SIZE = 15;

	private static final int BAR_MENU_ID_ITEM_BACK = 0;
	private static final int BAR_MENU_ID_CUSTOM = 3;
	private static final int BAR_MENU_ID_ITEM_SEARCH = 2;
	
	@Override
	protected void initPage() {
			
		mTvZf = (TextView)findViewById(R.id.item_tv_zf);
		mTvPrice = (TextView)findViewById(R.id.item_tv_price);
		mTvZj = (TextView)findViewById(R.id.item_tv_zj);
		
		mSortHelper = new SortHelper();
		mSortHelper.setImageFall(R.drawable.icon_sort_fall);
		mSortHelper.setImageRise(R.drawable.icon_sort_rise);
		mSortHelper.addSortItem(mTvZf, 3);
		mSortHelper.addSortItem(mTvPrice, 3);
		mSortHelper.addSortItem(mTvZj, 3);
		
		mSortHelper.setItemTextColor(getContext().getResources().getColor(R.color.txt_gray));
		mSortHelper.setItemSelectedTextColor(getContext().getResources().getColor(R.color.txt_gray));
		
		// Type 2 on mTvZf matches the field defaults mSortType 0 and mRankType 1.
		mSortHelper.setDefaultSort(mTvZf, 2);
		mSortHelper.setOnSortListener(new SortHelper.OnSortListener() {
			@Override
			public void onSort(TextView tv, int sortType) {
				// Sort types other than 2 and 1 leave mSortType unchanged, while the rank type
				// still follows the tapped header.
				if (sortType == 2) {
					mSortType = 0;
				} else if (sortType == 1) {
					mSortType = 1;
				}
				if (tv == mTvZf) {
					mRankType = 1;
				} else if (tv == mTvPrice) {
					mRankType = 4;
				} else if (tv == mTvZj) {
					mRankType = 17;
				}
				
				// A new ordering restarts the window at the top, so the list scrolls to its first
				// row before the first page is requested.
				mStartPosition = 0;				
				mLvQuote.setSelection(0);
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
		
		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestDataMore();
			}
		});
		
		mLvQuote = (RefreshListView)findViewById(R.id.moneyrank_lv_quote);
		mLvQuote.setOnAutoloadListener(new RefreshListView.OnAutoloadListener() {
			@Override
			public void onAutoload() {
				// Asks for more only when the more helper reports it can load, so reaching the
				// list end does not always start a request.
				if( mMoreHelper.canLoading() ) {
					requestDataMore();
				}
			}
		});
		mLvQuote.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// 向上滑动
				mStartPosition -= QUOTE_LIST_SIZE; 
				if(mStartPosition < 0){
					mStartPosition = 0;
				}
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
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				if(index <= mQuoteWrapper.getDataCount()) {
					// Adapter positions run one ahead of the wrapper's data rows, so index - 1
					// picks the tapped goods' map, whose goodscode opens the quote page.
					String goodscode = (String)mQuoteWrapper.getItem(index - 1).get("goodscode");
					gotoQuote(goodscode);
				}
			}
		});
		
		mQuoteWrapper = new Wrapper(mLvQuote.getAdapter()) {
			@Override
			public View getView(int position, Map<String, Object> map, int layoutid, View convertView) {
				View view = super.getView(position, map, layoutid, convertView);
				// Each row gets the shared selector background, the page text color and list text
				// size on the goodsname view, and the margin and mine flags shown or hidden from
				// the map.
				view.setBackgroundResource(SecurityHome.mItemSelector);
				TextView tv = (TextView) view.findViewWithTag("goodsname");
				if (tv != null) {
					tv.setTextColor(mTextColor);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE);
				}
				tv = (TextView) view.findViewById(R.id.item_tv_goodstype);
				if (tv != null && map.containsKey("is_margin")) {
					boolean is_margin = (Boolean)map.get("is_margin");
					tv.setTextSize(FontUtils.SIZE_FLAG_MARGIN);
					tv.setVisibility(is_margin ? View.VISIBLE : View.INVISIBLE);
				}
				ImageView iv = (ImageView) view.findViewById(R.id.item_tv_mineflag);
				if (iv != null && map.containsKey("has_mines")) {
					boolean has_mines = (Boolean)map.get("has_mines");
					iv.setVisibility(has_mines ? View.VISIBLE : View.INVISIBLE);
				}
				
				// Text columns inside the scrolling part are drawn 2 sp larger than the goods
				// name.
				LinearLayout ll = (LinearLayout)view.findViewById(R.id.item_scrollcontent);
				if (ll != null) {
					int count = ll.getChildCount();
					for (int i = 0; i < count; i++) {
						View childView = ll.getChildAt(i);
						if (childView instanceof TextView) {
							TextView tview = (TextView) childView;
							tview.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
						}
					}
				}
				return view;
			}};
	}
	
	@Override
	protected void initData() {
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		updateHeader();
		startRankTask();
	}
	
	private void updateHeader() {
		TextView tv = null;
		// Maps mRankType and mSortType back to a header and helper sort type, the reverse of
		// onSort, so a type given in the bundle is shown on resume.
		if (mRankType == 1) {
			tv = mTvZf;
		} else if (mRankType == 17) {
			tv = mTvZj;
		} else if (mRankType == 4) {
			tv = mTvPrice;
		}
		if (tv != null) {
			if (mSortType == 0) {
				mSortHelper.setDefaultSort(tv, 2);
			} else if (mSortType == 1) {
				mSortHelper.setDefaultSort(tv, 1);
			} else {
				// Any other mSortType, such as one passed in the bundle, marks the header with
				// type 4.
				mSortHelper.setDefaultSort(tv, 4);
			}	
		}
	}

	@Override
	protected void receiveData(Bundle bundle) {
		// Only keys present in the bundle replace the defaults; updateHeader reads them later in
		// onPageResume.
		if (bundle != null) {
			if (bundle.containsKey(EXTRA_KEY_RANK_TYPE)) {
				mRankType = bundle.getInt(EXTRA_KEY_RANK_TYPE);
			}
			if (bundle.containsKey(EXTRA_KEY_SORT_TYPE)) {
				mSortType = bundle.getInt(EXTRA_KEY_SORT_TYPE);
			}
		}
	}
	
	@Override
	public void requestData() {
		requestQuote(mStartPosition, false);
	}
	
	public void requestDataMore() {
		// The next request starts one page before the end of the rows now held: start 0 with 30
		// rows gives 0 + (30 - 15) = 15. mStartPosition takes this value only once the reply
		// arrives.
		mMoreStartPosition = mStartPosition + (mQuoteWrapper.getDataCount() - QUOTE_LIST_SIZE);
		requestQuote(mMoreStartPosition, true);
	}
	
	@Override
	protected void onRankRefresh() {
		// Skips the periodic refresh while the more helper reports a started load.
		if (mMoreHelper == null || !mMoreHelper.isStarted()) {
			requestData();
		}
	}
	
	private void requestQuote(int startPos, boolean isMore) {
		// Each call builds a fresh package from the current mSortType and mRankType; the helper
		// passed along shows loading and failure either in the more footer or in the empty
		// placeholder.
		QuoteListPackage dataPkg = new QuoteListPackage(new QuoteFrameHead((short) 0));
		dataPkg.setSortType(mSortType);
		dataPkg.setRankType(mRankType);
		dataPkg.setListType(0);
		dataPkg.setBitFlag(37369);
		dataPkg.setRequestMore(isMore);
		dataPkg.setStartPage(startPos);
		requestQuote(dataPkg, isMore ? mMoreHelper : mEmptyHelper);
	}

	@Override
	protected void onDataFinish(DataPackageImpl pkg) {
		mLvQuote.onRefreshFinished();
		if (mRefreshView != null) {
			mRefreshView.setDisplayedChild(0);
		}
	}

	@Override
	protected void onDataStart(DataPackageImpl pkg) {
		// Child 1 of the title switcher shows while a request runs; onDataFinish switches back to
		// child 0.
		if (mRefreshView != null) {
			mRefreshView.setDisplayedChild(1);
		}
	}

	@Override
	protected void onDataResponse(DataPackageImpl pkg) {
		if (pkg instanceof QuoteListPackage) {
			QuoteListPackage dataPkg = (QuoteListPackage)pkg;
			// Fields must be read in exactly the order they are sent; one read too many or too few
			// shifts every later field of this and all following records.
			byte[] data = dataPkg.getResponseData(2955);
			if (data != null) {
				StructResponse resp = new StructResponse(data);
				// The first short is skipped; then come the optional-field flag bits, the total
				// size of the ranking and the number of records in this reply.
				resp.readShort();
				int flag = resp.readShort();
				int total = resp.readShort();
				int size = resp.readShort();
				List<Map<String, Object>> goodsLst = new ArrayList<Map<String, Object>>();
				for(int i = 0; i < size; i++) {
					String goodsCode = resp.readString();
					Goods goods = getGoodsManager().getGoods(goodsCode);
					goods.setGoodsName(resp.readString());
					goods.mPriceDecimLen = resp.readByte();
					goods.mGoodsType = resp.readByte();
					goods.mLastPrice = resp.readInt();
					goods.mOpen = resp.readInt();					
					goods.mCurrPrice =  resp.readInt();
					goods.mHigh = resp.readInt();
					goods.mLow = resp.readInt();
					goods.mAmount = resp.readInt();
					// Each set flag bit adds its fields to every record, read in bit order.
					if ((flag >>> 0 & 0x01) != 0) {
						goods.mVolUnit = resp.readShort();
						goods.mVolume = resp.readInt();
					}
					if ((flag >>> 1 & 0x01) != 0) {
						goods.mNP = resp.readInt();
					}
					if ((flag >>> 2 & 0x01) != 0) {
						goods.mCurrVolume = resp.readInt();
					}
					if ((flag >>> 3 & 0x01) != 0) {
						goods.mLB = resp.readShort();
					}
					if ((flag >>> 4 & 0x01) != 0) {
						goods.mHSL = resp.readShort();
					}
					if ((flag >>> 5 & 0x01) != 0) {
						goods.mZhangSu = resp.readShortWithSign();
					}
					if ((flag >>> 6 & 0x01) != 0) {
						goods.mWB = resp.readShortWithSign();
					}
					if ((flag >>> 7 & 0x01) != 0) {
						goods.mMineNum = resp.readByte();
					}
					if((flag>>>8 & 0x01)!=0){
                        goods.mSYL = resp.readIntWithSign();
                        goods.mSJL = resp.readIntWithSign();
                    }


					// Bit 12 (the request's 37369 sets it) adds the money flow: inflow and outflow,
					// whose difference becomes the "zj" column, then six more ints.
					int drlr_ = 0;
					int drlc_ = 0;
					if ((flag >>> 12 & 0x01) != 0) {
						drlr_ = resp.readInt();
						drlc_ = resp.readInt();
					
						// remaining fields of the record are not used here
						resp.readInt();
						resp.readInt();
						resp.readInt();
						resp.readInt();
						resp.readInt();
						resp.readInt();
					}
					
					// Bits 9 to 11, 13 and 14 are not tested here, so this loop reads no fields for
					// them.
					if ((flag >>> 15 & 0x01) != 0) {
						goods.mMarginFlag = resp.readByte();
					}
					
					goods.mZC = goods.mCC - goods.mLastCC;
					Map<String, Object> goodsMap = goods.toMap();					
					// zj is inflow minus outflow, formatted by HSListPage; records without bit 12
					// keep both at 0.
					long value = drlr_ - drlc_;
					String valueString = HSListPage.formatNumString2(value);
					goodsMap.put("zj", valueString);
					goodsMap.put("zj_color", mTextColor);
					goodsLst.add(goodsMap);
				}
				
				// The more window is committed only when a reply is parsed, so a failed more
				// request leaves mStartPosition as it was.
				if (dataPkg.isRequestMore()) {
					mStartPosition = mMoreStartPosition;
				}
				mQuoteWrapper.updateData(goodsLst);
				mQuoteWrapper.notifyDataSetChanged();
				// The more footer shows while rows remain past the window: a total of 100 with 30
				// rows from start 15 gives 45, less than 100.
				mMoreHelper.showMore(total > mQuoteWrapper.getDataCount() + mStartPosition);
				mMoreHelper.setLoadMoreHint(total, mQuoteWrapper.getDataCount() + mStartPosition);
				if (dataPkg.isRequestMore()) {
					// The window moved forward by a page, so the selection steps back one page
					// from the first visible row.
					mLvQuote.setSelection(mLvQuote.getFirstVisiblePosition() - QUOTE_LIST_SIZE);
				}
			}
		}
	}

	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu barMenu) {
		// Expects the bar to hold a custom item with id 3 whose view is a ViewSwitcher containing
		// the refresh button.
		BarMenuCustomItem menuItem = (BarMenuCustomItem) barMenu.getItemById(BAR_MENU_ID_CUSTOM);
		mRefreshView = (ViewSwitcher) menuItem.getCustomView();
		ImageView btn = (ImageView) mRefreshView.findViewById(R.id.titleitem_iv_refresh);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData();
			}
		});
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem barItem) {
		// Back closes the page and search opens the search page in the frame; other ids do
		// nothing.
		final int id = barItem.getItemId();
		if( id == BAR_MENU_ID_ITEM_BACK ) {
			finish();
		} else if (id == BAR_MENU_ID_ITEM_SEARCH) {
			gotoSearch(R.id.ixrira_frame);
		}
	}
}
