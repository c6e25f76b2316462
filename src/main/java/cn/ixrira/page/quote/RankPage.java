/*
 * Shows a ranked quote list for one market and lets the user re-sort it, switch sub-markets, page
 * through it and refresh it. receiveData picks the market and sort settings from the incoming
 * bundle. initData then builds the column header and row layout to match the kind of market. Every
 * request goes through requestMarket, which chooses one of four package types: goods quote, fund,
 * margin or sector list. onDataResponse decodes the matching binary reply into row maps and pushes
 * them into mQuoteWrapper. Paging shares mStartPosition and mMoreStartPosition: a load-more
 * request moves the window forward by the loaded row count minus 15, and a pull-down refresh moves
 * it back by 15.
 */
package cn.ixrira.page.quote;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.Goods;
import cn.ixrira.data.Market;
import cn.ixrira.data.OptionalInfo;
import cn.ixrira.data.pkg.quote.BKListPackage;
import cn.ixrira.data.pkg.quote.FundListPackage;
import cn.ixrira.data.pkg.quote.MarginListPackage;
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
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.helper.SortHelper;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.utils.MetricsUtils;
import com.gallenia.libs.widget.FixedListView;
import com.gallenia.libs.widget.RefreshListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 行情列表
 * 
 */
public class RankPage extends PageImpl {
	/**
	 * Bundle keys read by receiveData; each one is optional and only replaces its field when
	 * present.
	 */
	public static final String EXTRA_KEY_MARKET = "key_market";
	public static final String EXTRA_KEY_MARKET_TYPE = "key_market_type";
	public static final String EXTRA_KEY_RANK_TYPE = "key_rank_type";
	public static final String EXTRA_KEY_SORT_TYPE = "key_sort_type";
	public static final String EXTRA_KEY_SPECIAL_RANK_TYPE = "key_special_rank_type";

	/**
	 * Wraps the list view's adapter and holds the row maps; updateTableHeader swaps its item
	 * layout to match the header.
	 */
	private Wrapper mQuoteWrapper = null;

	/**
	 * Market being listed; receiveData, requestMarket (when the market has sub-markets) and the
	 * sub-market popup can each replace it.
	 */
	private Market mCurrMarket = null;

	private LinearLayout mHeaderContainer = null;
	
	// helpers
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;

	private FixedListView mLvQuote = null;

	/**
	 * Codes of the goods in the current request; requestData clears it and requestGoodsQuote
	 * refills it when it is given a code list.
	 */
	private List<String> mLstGoodsCode = new ArrayList<String>();

	private BarMenuTextItem mTitleItem = null;
	/**
	 * Sub-markets taken from the incoming market; when non-empty the title shows a dropdown icon
	 * and showMarketsPopWin offers them as choices.
	 */
	private List<Market> mLstMarkets = new ArrayList<Market>();
	private TextView mTvMarketName = null;
	private PopupWindow mPopWinMarkets = null;
	private SimpleAdapter mMarketAdapter = null;
	private List<Map<String, String>> mLstMarketsData = new ArrayList<Map<String, String>>();
	/**
	 * Formats a ratio as a percentage with two decimals, e.g. 0.0123 becomes "1.23%".
	 */
	private DecimalFormat mZFFormater = new DecimalFormat("0.00%");
	// 0-降序，1-升序
	private int mSortType = 0;
	// 排序类型
	private int mRankType = 1;

	/**
	 * Drives the tappable header cells; onSort maps its states 2 and 1 to mSortType 0 and 1, and
	 * resetNormalHelper maps them back the other way.
	 */
	private SortHelper mSortHelper = null;

	/**
	 * Selects a header variant in updateTableHeader: 21 and 22 pick alternate normal layouts, and
	 * any other value picks the plain one.
	 */
	private int mSpecialRankType = 0;

	// normal header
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

	/**
	 * Title-bar switcher showing child 1 while a request runs and child 0 when it ends; it stays
	 * null until onPageBarMenuCreated has run.
	 */
	private ViewSwitcher mRefreshView = null;

	/**
	 * Rank offset of the first row currently loaded; it is sent as the start page of each request.
	 */
	private int mStartPosition = 0;
	/** 加载更多请求的起始编号 */
	private int mMoreStartPosition = 0;
	
	/**
	 * Set in initData; getView reads it to colour the names of goods it contains, so rows must not
	 * render before initData.
	 */
	private OptionalInfo mOptionalInfo = null;
	
	@Override
	protected void initPage() {
		mSortHelper = new SortHelper();
		mSortHelper.setImageFall(R.drawable.icon_sort_fall);
		mSortHelper.setImageRise(R.drawable.icon_sort_rise);
		mSortHelper.setOnSortListener(new SortHelper.OnSortListener() {

			@Override
			public void onSort(TextView tvTag, int sortType) {
				// Only helper states 2 and 1 change the direction; any other state keeps the
				// previous mSortType.
				if (sortType == 2) {
					mSortType = 0;
				} else if (sortType == 1) {
					mSortType = 1;
				}

				// Maps the tapped header cell to the rank-type code that requestGoodsQuote sends;
				// a cell not listed here leaves mRankType unchanged.
				if (tvTag == mTvPrice) {
					mRankType = 4;
				} else if (tvTag == mTvZf) {
					mRankType = 1;
				} else if (tvTag == mTvZhangSu) {
					mRankType = 25;
				} else if (tvTag == mTvZhenFu) {
					mRankType = 22;
				} else if (tvTag == mTvVolume) {
					mRankType = 2;
				} else if (tvTag == mTvAmount) {
					mRankType = 3;
				} else if (tvTag == mTvLB) {
					mRankType = 20;
				} else if (tvTag == mTvWB) {
					mRankType = 26;
				} else if (tvTag == mTvSYL) {
					mRankType = 23;
				} else if (tvTag == mTvSJL) {
					mRankType = 24;
				} else if (tvTag == mTvHSL) {
					mRankType = 21;
				}

				// A new ordering starts again from the top of the ranking, so the offset and the
				// scroll position are both reset before the request.
				mStartPosition = 0;
				mLvQuote.setSelection(0);
				requestData();
			}
		});

		// Retry reloads the same window, because requestData keeps mStartPosition.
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

		mHeaderContainer = (LinearLayout) findViewById(R.id.rank_headercontainer);

		mLvQuote = (FixedListView) findViewById(R.id.rank_lv_quote);
		mLvQuote.setOnAutoloadListener(new RefreshListView.OnAutoloadListener() {

			@Override
			public void onAutoload() {
				// Autoload fires on scrolling, so the more helper's state gates it to avoid firing
				// a second load-more while one is pending.
				if (mMoreHelper.canLoading())
					requestDataMore();
			}
		});
		mLvQuote.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// 下拉刷新时起始位置回退15条
				mStartPosition = mStartPosition - 15;
				if (mStartPosition < 0) {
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
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// List positions run one ahead of the wrapper's data indices, so position 1 maps
				// to item 0 and the same row reads getItem(position - 1).
				if (position <= mQuoteWrapper.getDataCount()) {
					String goodsCode = (String) mQuoteWrapper.getItem(position - 1).get("goodscode");
					// Funds and ordinary goods receive the codes of every loaded row plus the
					// tapped index; a sector opens its own detail using only its code.
					if (mCurrMarket.isFund()) {
						ArrayList<String> lstCodes = new ArrayList<String>();
						int size = mQuoteWrapper.getDataCount();
						for (int i = 0; i < size; i++) {
							String code = (String) mQuoteWrapper.getItem(i).get("goodscode");
							lstCodes.add(code);
						}
						gotoFundQuote(lstCodes, position - 1, mCurrMarket.isCurrencyFund());
					} else if (!mCurrMarket.isBK()) {
						ArrayList<String> lstCodes = new ArrayList<String>();
						int size = mQuoteWrapper.getDataCount();
						for (int i = 0; i < size; i++) {
							String code = (String) mQuoteWrapper.getItem(i).get("goodscode");
							lstCodes.add(code);
						}
						gotoQuote(lstCodes, position - 1);
					} else {
						gotoBKDetail(R.id.ixrira_frame, goodsCode);
					}
				}
			}
		});

		mQuoteWrapper = new Wrapper(mLvQuote.getAdapter()) {

			@Override
			public View getView(int position, Map<String, Object> data, int layoutId, View convertView) {
				View view = super.getView(position, data, layoutId, convertView);
				view.setBackgroundResource(SecurityHome.mItemSelector);
				String goodsCode = (String) data.get("goodscode");
				TextView goodsName = (TextView) view.findViewWithTag("goodsname");
				if (null != goodsName) {
					if (mOptionalInfo.hasGoods(goodsCode)) {
						goodsName.setTextColor(FontUtils.COLOR_TXT_OPTIONAL);
					} else {
						goodsName.setTextColor(mTextColor);
					}
					goodsName.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE);
				}
				
				TextView tvGoodsType = (TextView) view.findViewById(R.id.item_tv_goodstype);
				// The margin tag and mine icon change only when the row map carries the key; rows
				// without it keep whatever visibility the recycled view had.
				if (tvGoodsType != null && data.containsKey("is_margin")) {
					boolean bm = (Boolean) data.get("is_margin");
					tvGoodsType.setTextSize(FontUtils.SIZE_FLAG_MARGIN);
					tvGoodsType.setVisibility(bm ? View.VISIBLE : View.INVISIBLE);
				}
				
				ImageView ivMineFlag = (ImageView) view.findViewById(R.id.item_tv_mineflag);
				if (ivMineFlag != null && data.containsKey("has_mines")) {
					boolean hasMines = (Boolean) data.get("has_mines");
					ivMineFlag.setVisibility(hasMines ? View.VISIBLE : View.INVISIBLE);
				}
				
				// 滚动区域内的文字使用设置的字号
				LinearLayout content = (LinearLayout) convertView.findViewById(R.id.item_scrollcontent);
				if (content != null) {
					int count = content.getChildCount();
					for (int i = 0; i < count; i++) {
						View subView = content.getChildAt(i);
						if (subView instanceof TextView) {
							TextView text = (TextView) subView;
							text.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
						}
					}
				}
				return view;
			}
		};
	}

	@Override
	protected void initData() {
		mOptionalInfo = DataModule.getInstance().getOptionalInfo();
		
		// Needs mCurrMarket from receiveData; the header layout also decides which row layout the
		// wrapper inflates.
		updateTableHeader(mCurrMarket);
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		startRankTask();
	}

	/**
	 * Returns false and shows nothing when there are no sub-markets. The popup and its adapter are
	 * built only on the first call, so the names shown are those of mLstMarkets at that time.
	 */
	private boolean showMarketsPopWin(View parent) {
		boolean result = false;

		if (mLstMarkets.size() != 0) {
			if (mPopWinMarkets == null) {
				mPopWinMarkets = new PopupWindow(getContext());
				fixPopupWindow(mPopWinMarkets);

				int width = MetricsUtils.dip2px(getContext(), 160);
				mPopWinMarkets.setWidth(width);
				mPopWinMarkets.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				mPopWinMarkets.setOutsideTouchable(true);
				mPopWinMarkets.setFocusable(true);
				mPopWinMarkets.setTouchable(true);
				mPopWinMarkets.setBackgroundDrawable(new ColorDrawable(getContext()
						.getResources().getColor(R.color.bg_page)));

				ListView lv = new ListView(getContext());
				lv.setCacheColorHint(Color.TRANSPARENT);

				mLstMarketsData.clear();
				for (int i = 0; i < mLstMarkets.size(); i++) {
					Market market = mLstMarkets.get(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("name", market.getMarketName());
					mLstMarketsData.add(map);
				}

				mMarketAdapter = new SimpleAdapter(getContext(), mLstMarketsData,
						R.layout.layout_rank_poplistitem, new String[] { "name" },
						new int[] { R.id.item_tv_name });
				lv.setAdapter(mMarketAdapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
						// Picking a sub-market clears the old rows at once so they don't stay
						// visible under the new market's name while its data loads.
						mCurrMarket = mLstMarkets.get(position);
						mTvMarketName.setText(mCurrMarket.getMarketName());

						mQuoteWrapper.clearData();
						mQuoteWrapper.notifyDataSetChanged();

						requestData();

						mPopWinMarkets.dismiss();
					}
				});
				mPopWinMarkets.setContentView(lv);

				mPopWinMarkets.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						mTvMarketName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.icon_dropdown, 0);
					}
				});
			}
			// A second tap while the popup is already open does nothing; the arrow flips to "up"
			// here and back to "down" in the dismiss listener.
			if (!mPopWinMarkets.isShowing()) {
				mTvMarketName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.icon_dropup, 0);
				mPopWinMarkets.showAsDropDown(parent);
			}

			result = true;
		}

		return result;
	}

	@Override
	protected void receiveData(Bundle extra) {
		if (extra != null) {
			if (extra.containsKey(EXTRA_KEY_MARKET)) {
				Market market = extra.getParcelable(EXTRA_KEY_MARKET);
				if (market != null) {
					// With sub-markets, the first one becomes the current market and the rest feed
					// the title popup.
					if (market.hasSubMarkets()) {
						mLstMarkets.addAll(market.getSubMarkets());
						mCurrMarket = mLstMarkets.get(0);
					} else {
						mCurrMarket = market;
					}
				}
			}

			if (extra.containsKey(EXTRA_KEY_MARKET_TYPE)) {
				int type = extra.getInt(EXTRA_KEY_MARKET_TYPE);
				// Read after the market key, so a market type overrides a market passed as a
				// parcel when both are present.
				mCurrMarket = getMarketManager().getMarket(type);
			}

			if (extra.containsKey(EXTRA_KEY_RANK_TYPE)) {
				mRankType = extra.getInt(EXTRA_KEY_RANK_TYPE);
			}

			if (extra.containsKey(EXTRA_KEY_SORT_TYPE)) {
				mSortType = extra.getInt(EXTRA_KEY_SORT_TYPE);
			}

			if (extra.containsKey(EXTRA_KEY_SPECIAL_RANK_TYPE)) {
				mSpecialRankType = extra.getInt(EXTRA_KEY_SPECIAL_RANK_TYPE);
			}
		}
	}

	@Override
	public void requestData() {
		// Reloads the window starting at mStartPosition rather than at 0; only onSort resets the
		// offset.
		mLstGoodsCode.clear();
		requestMarket(mCurrMarket, mStartPosition, false);
	}

	public void requestDataMore() {
		// Next window start = current start + loaded rows - 15, e.g. start 0 with 30 rows gives
		// 15. The value only becomes mStartPosition once the reply arrives.
		mMoreStartPosition = mStartPosition + mQuoteWrapper.getDataCount() - 15;
		requestMarket(mCurrMarket, mMoreStartPosition, true);
	}

	@Override
	protected void onRankRefresh() {
		// A periodic refresh is skipped while a load-more request is running, so the refresh does
		// not replace the list mid-load.
		if (mMoreHelper == null || !mMoreHelper.isStarted()) {
			requestData();
		}
	}

	private void updateTableHeader(Market market) {
		// Non-system markets get margin, fund or simple layouts; system markets get simple
		// (ZQ/WH/HK), sector or normal layouts, the normal one depending on mSpecialRankType.
		if (market != null && !market.isSystem()) {
			if (market.isMargin()) {// margin market
				// View.inflate with a root attaches the new header to the container, so the old
				// header is removed first to stop headers stacking.
				mHeaderContainer.removeAllViews();
				mHeaderContainer.removeAllViewsInLayout();

				View headerView = View.inflate(getContext(), R.layout.listheader_margin,
						mHeaderContainer);
				// Because inflate returns the container, the scroll-content group is looked up
				// from it and handed to the list, so the header scrolls along with the rows.
				mLvQuote.rebuildHeader((ViewGroup) headerView
						.findViewById(R.id.item_scrollcontent));

				mQuoteWrapper.updateViewItem(R.layout.listitem_margin);
				mQuoteWrapper.notifyDataSetChanged();
			} else if (market.isFund()) {// fund
				if (market.isCurrencyFund()) {// 货币基金
					mHeaderContainer.removeAllViews();
					mHeaderContainer.removeAllViewsInLayout();

					View headerView = View.inflate(getContext(),
							R.layout.listheader_fund_currency, mHeaderContainer);
					mLvQuote.rebuildHeader((ViewGroup) headerView
							.findViewById(R.id.item_scrollcontent));

					mQuoteWrapper.updateViewItem(R.layout.listitem_fund_currency);
					mQuoteWrapper.notifyDataSetChanged();
				} else {// 非货币基金
					mHeaderContainer.removeAllViews();
					mHeaderContainer.removeAllViewsInLayout();

					View headerView = View.inflate(getContext(),
							R.layout.listheader_fund_notcurrency, mHeaderContainer);
					mLvQuote.rebuildHeader((ViewGroup) headerView
							.findViewById(R.id.item_scrollcontent));

					mQuoteWrapper.updateViewItem(R.layout.listitem_fund_notcurrency);
					mQuoteWrapper.notifyDataSetChanged();
				}
			} else {// 一般市场
				mHeaderContainer.removeAllViews();
				mHeaderContainer.removeAllViewsInLayout();

				View headerView = View.inflate(getContext(), R.layout.listheader_simple,
						mHeaderContainer);
				mLvQuote.rebuildHeader((ViewGroup) headerView
						.findViewById(R.id.item_scrollcontent));

				mQuoteWrapper.updateViewItem(R.layout.listitem_simple);
				mQuoteWrapper.notifyDataSetChanged();
			}
		} else {
			if (market.isZQ() || market.isWH() || market.isHK()) {
				mHeaderContainer.removeAllViews();
				mHeaderContainer.removeAllViewsInLayout();

				View headerView = View.inflate(getContext(), R.layout.listheader_simple,
						mHeaderContainer);
				mLvQuote.rebuildHeader((ViewGroup) headerView
						.findViewById(R.id.item_scrollcontent));

				mQuoteWrapper.updateViewItem(R.layout.listitem_simple);
				mQuoteWrapper.notifyDataSetChanged();
			} else if (market.isBK()) {
				mHeaderContainer.removeAllViews();
				mHeaderContainer.removeAllViewsInLayout();

				View headerView = View.inflate(getContext(), R.layout.listheader_bk,
						mHeaderContainer);
				mLvQuote.rebuildHeader((ViewGroup) headerView
						.findViewById(R.id.item_scrollcontent));

				mQuoteWrapper.updateViewItem(R.layout.listitem_bk);
				mQuoteWrapper.notifyDataSetChanged();

				// Must run after inflating, because it looks up the header cell just added.
				resetBKListHelper();
			} else {
				mHeaderContainer.removeAllViews();
				mHeaderContainer.removeAllViewsInLayout();

				// Special rank types 21 and 22 each use their own header and row pair; they are
				// set through EXTRA_KEY_SPECIAL_RANK_TYPE.
				if (mSpecialRankType == 21) {
					View headerView = View.inflate(getContext(),
							R.layout.listheader_normal_hsl, mHeaderContainer);
					mLvQuote.rebuildHeader((ViewGroup) headerView
							.findViewById(R.id.item_scrollcontent));

					mQuoteWrapper.updateViewItem(R.layout.listitem_normal_hsl);
				} else if (mSpecialRankType == 22) {
					View headerView = View.inflate(getContext(),
							R.layout.listheader_normal_zhenfu, mHeaderContainer);
					mLvQuote.rebuildHeader((ViewGroup) headerView
							.findViewById(R.id.item_scrollcontent));

					mQuoteWrapper.updateViewItem(R.layout.listitem_normal_zhenfu);
				} else {
					View headerView = View.inflate(getContext(), R.layout.listheader_normal,
							mHeaderContainer);
					mLvQuote.rebuildHeader((ViewGroup) headerView
							.findViewById(R.id.item_scrollcontent));

					mQuoteWrapper.updateViewItem(R.layout.listitem_normal);
				}

				mQuoteWrapper.notifyDataSetChanged();
				
				// Index markets show the header without sorting; other markets rebind all eleven
				// sort cells from the freshly inflated header.
				if (market != null && market.isIndex()) {
					mSortHelper.setSortEnabled(false);
				} else {
					resetNormalHelper();
				}
			}
		}
	}

	private void resetBKListHelper() {
		// A sector list can sort only by change, shown descending (state 2) by default, which
		// matches the fixed rank type in requestBKList.
		mTvZf = (TextView) findViewById(R.id.item_tv_zf);

		mSortHelper.clearSortItems();
		mSortHelper.addSortItem(mTvZf, 3);
		mSortHelper.setItemTextColor(getContext().getResources().getColor(R.color.txt_gray));
		mSortHelper.setItemSelectedTextColor(getContext().getResources().getColor(R.color.txt_gray));
		mSortHelper.setDefaultSort(mTvZf, 2);
	}

	private void resetNormalHelper() {
		// Looked up again on each header rebuild, because the previous header views were removed;
		// a lookup misses and gives null if the layout lacks that cell.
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

		TextView tv = null;
		// Only rank types 1, 17, 21 and 22 mark a default sort cell; any other value leaves every
		// cell unmarked.
		if (mRankType == 1) {
			tv = mTvZf;
		} else if (mRankType == 17) {
			tv = mTvAmount;
		} else if (mRankType == 21) {
			tv = mTvHSL;
		} else if (mRankType == 22) {
			tv = mTvZhenFu;
		}
		if (tv != null) {
			// mSortType 0 becomes helper state 2 and 1 becomes state 1, the reverse of onSort's
			// mapping; any other value gives state 4.
			if (mSortType == 0) {
				mSortHelper.setDefaultSort(tv, 2);
			} else if (mSortType == 1) {
				mSortHelper.setDefaultSort(tv, 1);
			} else {
				mSortHelper.setDefaultSort(tv, 4);
			}
		}
	}

	/**
	 * 请求市场行情
	 * 
	 * @param market
	 *            当前市场
	 * @param startPos
	 *            开始位置
	 * @param isMore
	 *            是否请求更多
	 */
	private void requestMarket(Market market, int startPos, boolean isMore) {
		// System markets are split here into sector lists and plain ranked lists keyed by market
		// id; non-system markets go to goods, fund or margin requests.
		if (market != null && !market.isSystem()) {
			List<Market> lstSubs = market.getSubMarkets();
			int size = lstSubs.size();

			Market subMarket = market;
			// When sub-markets exist, the first one replaces mCurrMarket on every request,
			// whichever one was picked before.
			if (size > 0) {// 如果含子市场，缺省使用第一个市场
				List<Map<String, Object>> lstData = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < size; i++) {
					Market m = lstSubs.get(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("name", m.getMarketName());
					map.put("id", m.getMarketId());
					map.put("market", m);
					lstData.add(map);
				}
				
				subMarket = lstSubs.get(0);
				mCurrMarket = subMarket;
			}

			// Markets with their own goods list request list type 106 with those codes; funds send
			// their fund id; all the others send the market id as a margin list.
			if (subMarket.hasGoods()) {// 含商品列表
				List<String> lstGoodsCode = subMarket.getGoodsCodeList();
				requestGoodsQuote(106, lstGoodsCode, startPos, isMore);
			} else if (subMarket.isFund()) {// 基金
				int fundType = subMarket.getFundId();
				requestFundQuote(fundType, startPos, isMore);
			} else {// 其它类型（如：两融标的）
				int type = subMarket.getMarketId();
				requestMarginQuote(type, startPos, isMore);
			}
		} else {
			if (mCurrMarket.isBK()) {// 板块指数
				requestBKList(startPos, isMore);
			} else {// 其它行情
				int type = mCurrMarket.getMarketId();
				requestGoodsQuote(type, null, startPos, isMore);
			}
		}
	}

	/**
	 * 【板块列表】
	 * 
	 * @param startPos
	 *            排行起始值
	 * @param isMore
	 *            是否更多
	 */
	private void requestBKList(int startPos, boolean isMore) {
		BKListPackage pkg = new BKListPackage(new QuoteFrameHead((short) 0));
		pkg.setBKSortType(mSortType);// 排序方式
		// Only the direction varies for sector lists; the rank type stays at 1 whatever mRankType
		// holds.
		pkg.setRankType(1); // 固定使用排序类型1
		pkg.setStartPage(startPos);
		pkg.setRequestMore(isMore);

		// A load-more request reports through the more-row helper and a normal one through the
		// full-page empty/loading helper.
		requestQuote(pkg, isMore ? mMoreHelper : mEmptyHelper);
	}

	/**
	 * 【基金列表】
	 * 
	 * @param fundType
	 *            基金类型
	 * @param startPos
	 *            排行起始值
	 * @param isMore
	 *            是否更多
	 */
	private void requestFundQuote(int fundType, int startPos, boolean isMore) {
		FundListPackage pkg = new FundListPackage(new QuoteFrameHead((short) 0));
		pkg.setFundType(fundType);
		pkg.setStartPage(startPos);
		pkg.setRequestMore(isMore);

		requestQuote(pkg, isMore ? mMoreHelper : mEmptyHelper);
	}

	/**
	 * 【标的资产列表】
	 * 
	 * @param marketType
	 *            标的类型
	 * @param startPos
	 *            排行起始值
	 * @param isMore
	 *            是否更多
	 */
	private void requestMarginQuote(int marketType, int startPos, boolean isMore) {
		MarginListPackage pkg = new MarginListPackage(new QuoteFrameHead((short) 0));
		pkg.setMarketId(marketType);
		pkg.setRequestMore(isMore);
		pkg.setStartPage(startPos);

		requestQuote(pkg, isMore ? mMoreHelper : mEmptyHelper);
	}

	/**
	 * 【商品列表行情】
	 * 
	 * @param listType
	 *            列表类型
	 * @param lstGoodsCode
	 *            商品代码列表
	 * @param startPos
	 *            排行起始值
	 * @param isMore
	 *            是否更多
	 */
	private void requestGoodsQuote(int listType, List<String> lstGoodsCode, int startPos,
			boolean isMore) {
		// A given code list replaces the stored codes; with null the stored codes stay as
		// requestData left them (cleared).
		if (lstGoodsCode != null) {
			mLstGoodsCode.clear();
			mLstGoodsCode.addAll(lstGoodsCode);
		}

		QuoteListPackage pkg = new QuoteListPackage(new QuoteFrameHead((short) 0));
		pkg.setSortType(mSortType);
		pkg.setRankType(mRankType);

		// Type 107 ignores the passed codes and takes the codes from the optional-goods store,
		// which also replace mLstGoodsCode.
		if (listType == 107) {
			pkg.setListType(listType);
			OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
			List<String> lstGoods = optionalInfo.getGoodsCodeList();
			// 转换到Map中
			List<Map<String, Object>> lstMaps = new ArrayList<Map<String, Object>>();
			String[] arrGoodsCodes = new String[lstGoods.size()];
			mLstGoodsCode.clear();
			for (int i = 0; i < arrGoodsCodes.length; i++) {
				arrGoodsCodes[i] = lstGoods.get(i);
				mLstGoodsCode.add(arrGoodsCodes[i]);
				Goods g = getGoodsManager().getGoods(arrGoodsCodes[i]);
				// Shows cached Goods rows at once so the list is filled before the reply;
				// onDataResponse later replaces them with fresh values.
				lstMaps.add(g.toMap());
			}
			pkg.setGoodsCodes(arrGoodsCodes);
			// 0x81FF sets bits 0-8 and 15, so the reply carries optional fields for bits 0-8 and
			// the margin flag, but not the bit-13 group.
			pkg.setBitFlag(0x81FF);
			mQuoteWrapper.updateData(lstMaps);
			mQuoteWrapper.notifyDataSetChanged();
		} else {
			if (lstGoodsCode != null) {
				// 转换到Map中
				List<Map<String, Object>> lstMaps = new ArrayList<Map<String, Object>>();
				String[] arrGoodsCodes = new String[lstGoodsCode.size()];
				for (int i = 0; i < arrGoodsCodes.length; i++) {
					arrGoodsCodes[i] = lstGoodsCode.get(i);
					Goods g = getGoodsManager().getGoods(arrGoodsCodes[i]);
					lstMaps.add(g.toMap());
				}
				mQuoteWrapper.updateData(lstMaps);
				mQuoteWrapper.notifyDataSetChanged();

				pkg.setGoodsCodes(arrGoodsCodes);
				pkg.setListType(listType);
				// 0x21FF sets bits 0-8 and 13, so the bit-13 group (the last four ints) is
				// returned instead of the bit-15 margin flag.
				pkg.setBitFlag(0x21FF);
			} else {
				pkg.setListType(listType);
				pkg.setBitFlag(0x81FF);
			}
		}

		// Both the start and the more flag are set on every variant, so the reply can say whether
		// it answers a load-more.
		pkg.setStartPage(startPos);
		pkg.setRequestMore(isMore);

		requestQuote(pkg, isMore ? mMoreHelper : mEmptyHelper);
	}

	@Override
	protected void onDataFinish(DataPackageImpl pkg) {
		// Runs for every finished request, closing any pull-down refresh and returning the title
		// switcher to its idle child.
		mLvQuote.onRefreshFinished();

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

	@Override
	protected void onDataResponse(DataPackageImpl pkg) {
		if (pkg instanceof QuoteListPackage) {// 行情列表
			QuoteListPackage quoteListPkg = (QuoteListPackage) pkg;
			// Each package type reads its own reply block id; when that block is missing the list
			// is left untouched.
			byte[] tmp = quoteListPkg.getResponseData(2955);
			if (tmp != null) {
				StructResponse in = new StructResponse(tmp);

				// Header of four shorts read in order: list type, bit flag, total, and the count
				// of goods that follow.
				int listType = in.readShort();
				int bitFlag = in.readShort();
				int totalPage = in.readShort();
				int goodsCount = in.readShort();

				List<Map<String, Object>> lstMaps = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < goodsCount; i++) {
					String code = in.readString();
					Goods g = getGoodsManager().getGoods(code);
					String name = in.readString();
					g.setGoodsName(name);
					g.mPriceDecimLen = in.readByte();
					g.mGoodsType = in.readByte();
					g.mLastPrice = in.readInt();
					g.mOpen = in.readInt();
					g.mCurrPrice = in.readInt();
					g.mHigh = in.readInt();
					g.mLow = in.readInt();
					g.mAmount = in.readInt();
					// List type 105 inserts an extra short after the fixed fields, which is read
					// and dropped to keep the stream aligned.
					if (listType == 105) {
						in.readShort();// 跳过的字段
					}

					// Optional fields follow in ascending bit order and must be read in exactly
					// that order; e.g. flag 0x21FF reads bits 0-8 and then the four bit-13 ints.
					if (((bitFlag >>> 0) & 0x1) != 0) {// 成交量
						g.mVolUnit = in.readShort();
						g.mVolume = in.readInt();
					}
					if (((bitFlag >>> 1) & 0x1) != 0) {// 内盘
						g.mNP = in.readInt();
					}
					if (((bitFlag >>> 2) & 0x1) != 0) {// 现手
						g.mCurrVolume = in.readInt();
					}
					if (((bitFlag >>> 3) & 0x1) != 0) {// 量比
						g.mLB = in.readShort();
					}
					if (((bitFlag >>> 4) & 0x1) != 0) {// 换手率
						g.mHSL = in.readShort();
					}
					if (((bitFlag >>> 5) & 0x1) != 0) {// 涨速
						g.mZhangSu = in.readShortWithSign();
					}
					if (((bitFlag >>> 6) & 0x1) != 0) {// 委比
						g.mWB = in.readShortWithSign();
					}
					if (((bitFlag >>> 7) & 0x1) != 0) {// 地雷数
						g.mMineNum = in.readByte();
					}
					if (((bitFlag >>> 8) & 0x1) != 0) {// 市盈率、市净率
						g.mSYL = in.readIntWithSign();
						g.mSJL = in.readIntWithSign();
					}
					if (((bitFlag >>> 13) & 0x1) != 0) {// 持仓，结算价
						g.mLastCC = in.readInt();
						g.mLastClosePrice = in.readInt();
						g.mCC = in.readInt();
						g.mClosePrice = in.readInt();
					}
					if(((bitFlag>>>15) & 0x1) != 0){//标的标记
						int marginFlag = in.readByte();
						g.mMarginFlag = marginFlag;
					}
					// Computed on every row, even when bit 13 is off; in that case it uses
					// whatever mCC and mLastCC the cached Goods already held.
					g.mZC = g.mCC - g.mLastCC;

					lstMaps.add(g.toMap());
				}

				// The window moves forward only when a load-more reply arrives, so a failed
				// load-more leaves mStartPosition where it was.
				if (quoteListPkg.isRequestMore()) {
					mStartPosition = mMoreStartPosition;
				}
				if (mLstGoodsCode.size() > 0) {
					mQuoteWrapper.updateData(lstMaps);
				} else {
					mQuoteWrapper.updateData(lstMaps);
				}

				mQuoteWrapper.notifyDataSetChanged();
				// The more row shows while the total exceeds start + loaded rows, e.g. total 100,
				// start 15, 40 rows gives 55 < 100, so it shows.
				mMoreHelper.showMore(totalPage > mQuoteWrapper.getDataCount() + mStartPosition);
				mMoreHelper.setLoadMoreHint(totalPage, mQuoteWrapper.getDataCount() + mStartPosition);

				if (quoteListPkg.isRequestMore()) {
					// After a load-more the window has moved forward, so the view moves up 15 rows
					// to keep the same items on screen.
					int startPos = mLvQuote.getFirstVisiblePosition() - 15;
					mLvQuote.setSelection(startPos);
				}
			}
		} else if (pkg instanceof MarginListPackage) {// 标的资产
			MarginListPackage marginListPkg = (MarginListPackage) pkg;
			// Margin reply: total and count shorts, then for each goods its code, name and a fixed
			// run of price, volume and position fields in the order read below.
			byte[] data = marginListPkg.getResponseData(2938);
			if (data != null) {
				StructResponse in = new StructResponse(data);

				int totalPage = in.readShort();
				int goodsCount = in.readShort();

				List<Map<String, Object>> lstMaps = new ArrayList<Map<String, Object>>();
				// The index only counts iterations; rows are appended in the order the stream
				// delivers them.
				for (int i = goodsCount - 1; i >= 0; i--) {
					String goodsCode = in.readString();
					String goodsName = in.readString();

					Goods g = getGoodsManager().getGoods(goodsCode);
					g.setGoodsName(goodsName);
					// Margin replies carry no goods type, so type 8 is set here for every row.
					g.setGoodsType(8);
					g.mPriceDecimLen = in.readByte();
					g.mVolUnit = in.readShort();
					g.mCurrPrice = in.readInt();
					g.mLastPrice = in.readInt();
					g.mVolume = in.readInt();
					g.mHigh = in.readInt();
					g.mLow = in.readInt();
					g.mOpen = in.readInt();
					g.mAmount = in.readInt();
					g.mClosePrice = in.readInt();
					g.mLastClosePrice = in.readInt();

					g.mCC = in.readInt();
					g.mLastCC = in.readInt();
					g.mZC = g.mCC - g.mLastCC;

					lstMaps.add(g.toMap());
				}

				if (marginListPkg.isRequestMore()) {
					mStartPosition = mMoreStartPosition;
				}
				mQuoteWrapper.updateData(lstMaps);
				mQuoteWrapper.notifyDataSetChanged();
				mMoreHelper.showMore(totalPage > mQuoteWrapper.getDataCount() + mStartPosition);
				mMoreHelper.setLoadMoreHint(totalPage, mQuoteWrapper.getDataCount() + mStartPosition);

				if (marginListPkg.isRequestMore()) {
					int startPos = mLvQuote.getFirstVisiblePosition() - 15;
					mLvQuote.setSelection(startPos);
				}
			}
		} else if (pkg instanceof FundListPackage) {// 基金列表
			FundListPackage fundListPkg = (FundListPackage) pkg;
			byte[] data = fundListPkg.getResponseData(2331);
			if (data != null) {
				StructResponse in = new StructResponse(data);

				// Fund type 5 selects the money-fund record layout; every other type uses the
				// net-value layout.
				int fundType = in.readByte();
				int totalPage = in.readShort();
				int goodsCount = in.readShort();

				List<Map<String, Object>> lstMaps = new ArrayList<Map<String, Object>>();
				if (fundType != 5) {// 非货币基金
					for (int i = goodsCount - 1; i >= 0; i--) {
						String goodsCode = in.readString();
						String goodsName = in.readString();

						Goods g = getGoodsManager().getGoods(goodsCode);
						g.setGoodsName(goodsName);
						g.mGoodsType = 2;
						// Net-value records carry no type or precision, so type 2 and 4 price
						// decimals are set here.
						g.mPriceDecimLen = 4;
						g.mDate = in.readInt();
						g.mCurrValue = in.readInt();
						g.mTotalValue = in.readInt();
						g.mLastDate = in.readInt();
						g.mLastValue = in.readInt();
						g.mLastTotalValue = in.readInt();
						g.mDayGrowthRate = in.readInt();
						g.mWeekGrowthRate = in.readInt();
						g.mMonthGrowthRate = in.readInt();
						g.mYearGrowthRate = in.readInt();

						lstMaps.add(g.toMap());
					}
				} else {// 货币基金
					for (int i = goodsCount - 1; i >= 0; i--) {
						String goodsCode = in.readString();
						String goodsName = in.readString();

						Goods g = getGoodsManager().getGoods(goodsCode);
						g.setGoodsName(goodsName);

						g.mDate = in.readInt();
						g.mProfit = in.readInt();
						g.m7DProfitRate = in.readInt();

						g.mLastDate = in.readInt();
						g.mLastProfit = in.readInt();
						g.mLast7DProfitRate = in.readInt();

						lstMaps.add(g.toMap());
					}
				}

				if (fundListPkg.isRequestMore()) {
					mStartPosition = mMoreStartPosition;
				}
				mQuoteWrapper.updateData(lstMaps);
				mQuoteWrapper.notifyDataSetChanged();
				mMoreHelper.showMore(totalPage > mQuoteWrapper.getDataCount() + mStartPosition);
				mMoreHelper.setLoadMoreHint(totalPage, mQuoteWrapper.getDataCount() + mStartPosition);

				if (fundListPkg.isRequestMore()) {
					int startPos = mLvQuote.getFirstVisiblePosition() - 15;
					mLvQuote.setSelection(startPos);
				}
			}
		} else if (pkg instanceof BKListPackage) {// 板块列表
			BKListPackage bkDetailPkg = (BKListPackage) pkg;
			byte[] tmp = bkDetailPkg.getResponseData(2984);
			if (tmp != null) {
				StructResponse in = new StructResponse(tmp);

				// Sector reply: total and count shorts; each record pairs the sector with a second
				// goods whose name, price and change are shown as the sub columns.
				int totalPage = in.readShort();
				int goodsCount = in.readShort();

				List<Map<String, Object>> lstMaps = new ArrayList<Map<String, Object>>();
				for (int i = goodsCount - 1; i >= 0; i--) {
					Map<String, Object> data = new HashMap<String, Object>();
					int color = FontUtils.COLOR_EQUAL;

					String code = in.readString();
					Goods bkGoods = getGoodsManager().getGoods(code);
					String goodsName = in.readString();
					bkGoods.setGoodsName(goodsName);
					int decimLen = in.readByte();
					bkGoods.mPriceDecimLen = decimLen;
					int lp = in.readInt();
					bkGoods.mCurrPrice = lp;
					// Changes are integers scaled by 10000; e.g. 123 / 10000 = 0.0123, which the
					// formatter shows as "1.23%", and the sign picks the rise/fall colour.
					float bkZf = in.readInt();
					int bkId = in.readShort();
					bkGoods.mBkId = bkId;

					if (bkZf > 0) {
						color = FontUtils.COLOR_RISE;
					} else if (bkZf < 0) {
						color = FontUtils.COLOR_FALL;
					}

					// This string of the second goods is read and dropped so that the fields after
					// it stay aligned.
					in.readString();
					String cfgName = in.readString();
					int cfgDecimLen = in.readByte();
					int cfgLp = in.readInt();
					float cfgZf = in.readInt();

					data.put("goodscode", bkGoods.getGoodsCode());
					data.put("goodsname", bkGoods.getGoodsName());
					// Sector rows are built as maps here rather than through Goods.toMap, so the
					// keys must match the sector row layout.
					data.put("zf", mZFFormater.format(bkZf / 10000));
					data.put("zf_color", color);
					data.put("price", Goods.getPrice(lp, decimLen));
					data.put("price_color", color);

					data.put("sub_goodsname", cfgName);
					data.put("sub_price", Goods.getPrice(cfgLp, cfgDecimLen));
					int subColor = FontUtils.COLOR_EQUAL;
					if (cfgZf > 0) {
						subColor = FontUtils.COLOR_RISE;
					} else if (cfgZf < 0) {
						subColor = FontUtils.COLOR_FALL;
					}
					data.put("sub_price_color", subColor);
					data.put("sub_zf", mZFFormater.format(cfgZf / 10000));
					data.put("sub_zf_color", subColor);

					lstMaps.add(data);
				}

				// Same window update, more-row and scroll handling as the quote-list branch.
				if (bkDetailPkg.isRequestMore()) {
					mStartPosition = mMoreStartPosition;
				}
				mQuoteWrapper.updateData(lstMaps);
				mQuoteWrapper.notifyDataSetChanged();
				mMoreHelper.showMore(totalPage > mQuoteWrapper.getDataCount() + mStartPosition);
				mMoreHelper.setLoadMoreHint(totalPage, mQuoteWrapper.getDataCount() + mStartPosition);

				if (bkDetailPkg.isRequestMore()) {
					int startPos = mLvQuote.getFirstVisiblePosition() - 15;
					mLvQuote.setSelection(startPos);
				}
			}
		}
	}

	@Override
	public void onPageBarMenuItemSelected(int layoutId, BarMenuItem menuItem) {
		int itemId = menuItem.getItemId();

		// Item ids 0, 1 and 2 are back, market title and search; the refresh item (id 3) is wired
		// up in onPageBarMenuCreated instead.
		if (itemId == 0) {// 返回键
			finish();
		} else if (itemId == 1) {// 市场选择
			showMarketsPopWin(menuItem.getItemView());
		} else if (itemId == 2) {// 搜索
			gotoSearch(R.id.ixrira_frame);
		}
	}

	@Override
	protected void onPageBarMenuCreated(int layoutId, BarMenu barMenu) {
		// 市场
		if (mCurrMarket != null) {
			// Title item 1 shows the market name and only gets a dropdown arrow when sub-markets
			// exist; without a market it is left unset.
			mTitleItem = (BarMenuTextItem) barMenu.getItem(1);
			mTvMarketName = mTitleItem.getItemView();
			mTvMarketName.setText(mCurrMarket.getMarketName());

			if (mLstMarkets.size() > 0) {
				mTvMarketName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.icon_dropdown, 0);
			} else {
				mTvMarketName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}
		// 刷新
		BarMenuCustomItem customItem = (BarMenuCustomItem) barMenu.getItemById(3);
		// This switcher is the view that onDataStart and onDataFinish toggle; tapping its image
		// reloads the current window.
		mRefreshView = (ViewSwitcher) customItem.getCustomView();

		ImageView iv = (ImageView) mRefreshView.findViewById(R.id.titleitem_iv_refresh);
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestData();
			}
		});
	}
}
