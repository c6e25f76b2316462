/*
 * Shows a scrollable page with a grid of three index quotes and six collapsible rank lists of five
 * rows each. initPage builds one Wrapper per view, and each Wrapper restyles its rows before the
 * base binding runs. requestData sends a request only for the sections currently inside the scroll
 * viewport. Each request carries a list index: 0 to 5 for the rank lists, or -1 for the grid.
 * onDataResponse reads that index back to pick the wrapper that receives the parsed rows. The
 * parallel arrays IDS_SORTTYPE, IDS_RANKTYPE, IDS_BIGFLAG, IDS_HEADER, IDS_NAME and VIEWS all
 * share that 0 to 5 order.
 */
package cn.ixrira.page.quote;

import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.Goods;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.pkg.quote.QuoteListPackage;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.custom.NameCodeView;
import cn.ixrira.utils.FontUtils;

import com.android.haitong.R;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.tangram.adapter.CommonAdapter;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.EnhancedScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The page is also the item-click listener for the index grid and for all six rank lists, so
 * onItemClick must work from whichever adapter raised the click.
 */
public class HSListPage extends PageImpl implements AdapterView.OnItemClickListener {
	/**
	 * Each view is paired with a Wrapper built over its own adapter; the data and refresh calls go
	 * through the wrapper, not the adapter.
	 */
	private GridView mGvIndex = null;
	private Wrapper mIndexWrapper = null;

	private ListView mLvZF = null;
	private Wrapper mZFWrapper = null;

	private ListView mLvDF = null;
	private Wrapper mDFWrapper = null;

	private ListView mLvMoneyIn = null;
	private Wrapper mMoneyInWrapper = null;

	private ListView mLvMoneyOut = null;
	private Wrapper mMoneyOutWrapper = null;

	private ListView mLvHSL = null;
	private Wrapper mHSLWrapper = null;

	private ListView mLvZhenFu = null;
	private Wrapper mZhenFuWrapper = null;

	/**
	 * These values are sent as the bit flag of a rank request through IDS_BIGFLAG. The rise and
	 * fall lists share the same value and are told apart only by their sort type.
	 */
	private final static int REQ_TYPE_ZF = 33273;
	private final static int REQ_TYPE_DF = 33273;

	public final static int REQ_TYPE_MONEYIN = 37369;
	public final static int REQ_TYPE_MONEYOUT = 37369;

	private final static int REQ_TYPE_HSL = 33273;
	private final static int REQ_TYPE_ZHENFU = 33273;

	/**
	 * Entries at position i describe the list at VIEWS[i]. For example, position 1 gives sort 1,
	 * rank 1 and flag REQ_TYPE_DF.
	 */
	private int[] IDS_SORTTYPE = new int[] { 0, 1, 0, 1, 0, 0 };
	private int[] IDS_RANKTYPE = new int[] { 1, 1, 17, 17, 21, 22 };
	private int[] IDS_BIGFLAG = new int[] { REQ_TYPE_ZF, REQ_TYPE_DF, REQ_TYPE_MONEYIN, REQ_TYPE_MONEYOUT, REQ_TYPE_HSL, REQ_TYPE_ZHENFU };

	/**
	 * Codes and names are paired by position, and all three codes go out together in one package
	 * from requestIndexQuote.
	 */
	private String CODES_INDEX[] = new String[] { "SH000001", "SZ399001", "SZ399006" };
	private String NAMES_INDEX[] = new String[] { "上证指数", "深成指数", "创业板指" };

	/**
	 * The header at position i expands or collapses VIEWS[i], so this order must match VIEWS.
	 */
	private int[] IDS_HEADER = new int[] { R.id.hslist_header_zf, R.id.hslist_header_df, R.id.hslist_header_moneyin, R.id.hslist_header_moneyout, R.id.hslist_header_hsl, R.id.hslist_header_zhenfu };
	private String IDS_NAME[] = new String[] { "涨幅榜", "跌幅榜", "资金流入", "资金流出", "换手率", "振幅" };

	/**
	 * Stays null until initPage runs, and requestData reads it, so initPage must come before any
	 * request.
	 */
	private View[] VIEWS = null;

	private EnhancedScrollView mScrollView = null;

	@Override
	protected void initPage() {
		mScrollView = (EnhancedScrollView) this.findViewById(R.id.hslist_scrollview);
		// Refresh is paused while the user scrolls and restarted when scrolling stops. The restart
		// matters because requestData chooses sections by the scroll offset at the moment it runs.
		mScrollView.addOnScrollListener(new EnhancedScrollView.OnScrollChangedListener() {
			@Override
			public void onVerticalScrollChanged(int l) {
				cancelRankTask();
			}

			@Override
			public void onVerticalScrollStopped() {
				startRankTask();
			}
		});
		mGvIndex = (GridView) this.findViewById(R.id.hslist_gv_index);
		mGvIndex.setOnItemClickListener(this);
		// Colors the name cell by the sign of zdVal: above zero, below zero or zero. Rows without
		// zdVal, such as the code-and-name rows set in initData, keep whatever background the row
		// view already had.
		mIndexWrapper = new Wrapper(mGvIndex.getAdapter()) {
			@Override
			public View getView(int row, Map<String, Object> data, int layout, View convertView) {
				convertView.setBackgroundResource(SecurityHome.mItemSelector);

				TextView tvGoodsName = (TextView) convertView.findViewWithTag("goodsname");
				tvGoodsName.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE);

				TextView tvPrice = (TextView) convertView.findViewWithTag("price");
				if (data.containsKey("zdVal")) {
					double zdVal = (Double) data.get("zdVal");
					if (zdVal > 0) {
						tvGoodsName.setBackgroundColor(FontUtils.COLOR_BG_RISE);
					} else if (zdVal < 0) {
						tvGoodsName.setBackgroundColor(FontUtils.COLOR_BG_FALL);
					} else {
						tvGoodsName.setBackgroundColor(FontUtils.COLOR_BG_EQUAL);
					}
				}
				return super.getView(row, data, layout, convertView);
			}
		};

		mLvZF = (ListView) this.findViewById(R.id.hslist_lv_zf);
		mLvZF.setOnItemClickListener(this);
		mZFWrapper = new Wrapper(mLvZF.getAdapter()) {
			@Override
			public View getView(int row, Map<String, Object> data, int layout, View convertView) {
				// The item selector background is set only on API level 14 or higher; older
				// devices keep the layout's own background.
				if (Build.VERSION.SDK_INT >= 14) {
					convertView.setBackgroundResource(SecurityHome.mItemSelector);
				}

				// Name and code are drawn by NameCodeView from the row map, and postInvalidate
				// asks it to redraw with the new values and the current theme color.
				String name = (String) data.get("goodsname");
				String code = (String) data.get("goodscode");
				NameCodeView ncv = (NameCodeView) convertView.findViewById(R.id.item_ncv_namecode);
				ncv.setGoodsName(name);
				ncv.setGoodsCode(code);
				ncv.setNameColor(mTextColor);
				ncv.postInvalidate();

				TextView tvPrice = (TextView) convertView.findViewWithTag("price");
				// Rank rows use text two sp larger than the index grid's name size.
				tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
				TextView tvZF = (TextView) convertView.findViewWithTag("zf");
				tvZF.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
				return super.getView(row, data, layout, convertView);
			}
		};

		mLvDF = (ListView) this.findViewById(R.id.hslist_lv_df);
		mLvDF.setOnItemClickListener(this);
		// Renders rows the same way as the rise list.
		mDFWrapper = new Wrapper(mLvDF.getAdapter()) {
			@Override
			public View getView(int row, Map<String, Object> data, int layout, View convertView) {
				if (Build.VERSION.SDK_INT >= 14) {
					convertView.setBackgroundResource(SecurityHome.mItemSelector);
				}

				String name = (String) data.get("goodsname");
				String code = (String) data.get("goodscode");
				NameCodeView ncv = (NameCodeView) convertView.findViewById(R.id.item_ncv_namecode);
				ncv.setGoodsName(name);
				ncv.setGoodsCode(code);
				ncv.setNameColor(mTextColor);
				ncv.postInvalidate();

				TextView tvPrice = (TextView) convertView.findViewWithTag("price");
				tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
				TextView tvZF = (TextView) convertView.findViewWithTag("zf");
				tvZF.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
				return super.getView(row, data, layout, convertView);
			}

		};

		mLvMoneyIn = (ListView) this.findViewById(R.id.hslist_lv_moneyin);
		mLvMoneyIn.setOnItemClickListener(this);
		mMoneyInWrapper = new Wrapper(mLvMoneyIn.getAdapter()) {
			@Override
			public View getView(int row, Map<String, Object> data, int layout, View convertView) {
				if (Build.VERSION.SDK_INT >= 14) {
					convertView.setBackgroundResource(SecurityHome.mItemSelector);
				}

				String name = (String) data.get("goodsname");
				String code = (String) data.get("goodscode");
				NameCodeView ncv = (NameCodeView) convertView.findViewById(R.id.item_ncv_namecode);
				ncv.setGoodsName(name);
				ncv.setGoodsCode(code);
				ncv.setNameColor(mTextColor);
				ncv.postInvalidate();

				TextView tvPrice = (TextView) convertView.findViewWithTag("price");
				tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
				// The zj cell shows the net money value that onDataResponse formats with
				// formatNumString2.
				TextView tvZJ = (TextView) convertView.findViewWithTag("zj");
				tvZJ.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
				return super.getView(row, data, layout, convertView);
			}
		};

		mLvMoneyOut = (ListView) this.findViewById(R.id.hslist_lv_moneyout);
		mLvMoneyOut.setOnItemClickListener(this);
		mMoneyOutWrapper = new Wrapper(mLvMoneyOut.getAdapter()) {
			@Override
			public View getView(int row, Map<String, Object> data, int layout, View convertView) {
				if (Build.VERSION.SDK_INT >= 14) {
					convertView.setBackgroundResource(SecurityHome.mItemSelector);
				}

				String name = (String) data.get("goodsname");
				String code = (String) data.get("goodscode");
				NameCodeView ncv = (NameCodeView) convertView.findViewById(R.id.item_ncv_namecode);
				ncv.setGoodsName(name);
				ncv.setGoodsCode(code);
				ncv.setNameColor(mTextColor);
				ncv.postInvalidate();

				TextView tvPrice = (TextView) convertView.findViewWithTag("price");
				tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
				TextView tvZJ = (TextView) convertView.findViewWithTag("zj");
				tvZJ.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
				return super.getView(row, data, layout, convertView);
			}
		};

		mLvHSL = (ListView) this.findViewById(R.id.hslist_lv_hsl);
		mLvHSL.setOnItemClickListener(this);
		// Same row handling as the other rank lists, but the second enlarged cell is the one
		// tagged hsl.
		mHSLWrapper = new Wrapper(mLvHSL.getAdapter()) {
			@Override
			public View getView(int row, Map<String, Object> data, int layout, View convertView) {
				if (Build.VERSION.SDK_INT >= 14) {
					convertView.setBackgroundResource(SecurityHome.mItemSelector);
				}

				String name = (String) data.get("goodsname");
				String code = (String) data.get("goodscode");
				NameCodeView ncv = (NameCodeView) convertView.findViewById(R.id.item_ncv_namecode);
				ncv.setGoodsName(name);
				ncv.setGoodsCode(code);
				ncv.setNameColor(mTextColor);
				ncv.postInvalidate();

				TextView tvPrice = (TextView) convertView.findViewWithTag("price");
				tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
				TextView tvHsl = (TextView) convertView.findViewWithTag("hsl");
				tvHsl.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
				return super.getView(row, data, layout, convertView);
			}
		};

		mLvZhenFu = (ListView) this.findViewById(R.id.hslist_lv_zhenfu);
		mLvZhenFu.setOnItemClickListener(this);
		// Same row handling as the other rank lists, but the second enlarged cell is the one
		// tagged zhenFu.
		mZhenFuWrapper = new Wrapper(mLvZhenFu.getAdapter()) {
			@Override
			public View getView(int row, Map<String, Object> data, int layout, View convertView) {
				if (Build.VERSION.SDK_INT >= 14) {
					convertView.setBackgroundResource(SecurityHome.mItemSelector);
				}

				String name = (String) data.get("goodsname");
				String code = (String) data.get("goodscode");
				NameCodeView ncv = (NameCodeView) convertView.findViewById(R.id.item_ncv_namecode);
				ncv.setGoodsName(name);
				ncv.setGoodsCode(code);
				ncv.setNameColor(mTextColor);
				ncv.postInvalidate();

				TextView tvPrice = (TextView) convertView.findViewWithTag("price");
				tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
				TextView tvZhenFu = (TextView) convertView.findViewWithTag("zhenFu");
				tvZhenFu.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
				return super.getView(row, data, layout, convertView);
			}
		};

		VIEWS = new View[] { mLvZF, mLvDF, mLvMoneyIn, mLvMoneyOut, mLvHSL, mLvZhenFu };
		for (int i = 0; i < IDS_HEADER.length; i++) {
			View view = this.findViewById(IDS_HEADER[i]);
			// The loop variable cannot be used inside the listeners, so this final copy fixes the
			// position each header controls.
			final int index = i;
			final TextView tvName = (TextView) view.findViewById(R.id.item_tv_name);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicking the header hides or shows its list and swaps the arrow: right means
					// hidden, down means shown.
					if (VIEWS[index].getVisibility() == View.VISIBLE) {
						VIEWS[index].setVisibility(View.GONE);
						tvName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_expand_arrowright, 0, 0, 0);
					} else {
						VIEWS[index].setVisibility(View.VISIBLE);
						tvName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_expand_arrowdown, 0, 0, 0);
					}
				}
			});
			// Every header starts with the down arrow, which is the icon the click handler pairs
			// with a visible list.
			tvName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_expand_arrowdown, 0, 0, 0);

			ImageView ivMore = (ImageView) view.findViewById(R.id.item_iv_more);
			ivMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Positions 2 and 3 open the money rank. Positions 4 and 5 pass one extra
					// argument equal to their rank type, 21 or 22. Positions 0 and 1 use the plain
					// call; position 1, for example, gives gotoRank(frame, 0, 1, 1).
					if (index == 2 || index == 3) {
						gotoMoneyRank(R.id.ixrira_frame, IDS_SORTTYPE[index], IDS_RANKTYPE[index]);
					} else if (index == 4) {
						gotoRank(R.id.ixrira_frame, 0, IDS_SORTTYPE[index], IDS_RANKTYPE[index], 21);
					} else if (index == 5) {
						gotoRank(R.id.ixrira_frame, 0, IDS_SORTTYPE[index], IDS_RANKTYPE[index], 22);
					} else {
						gotoRank(R.id.ixrira_frame, 0, IDS_SORTTYPE[index], IDS_RANKTYPE[index]);
					}
				}
			});
			tvName.setText(IDS_NAME[i]);
		}
	}

	@Override
	protected void initData() {
		// Index rows hold only code and name until the first response fills in prices.
		List<Map<String, Object>> lstData = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < CODES_INDEX.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("goodscode", CODES_INDEX[i]);
			map.put("goodsname", NAMES_INDEX[i]);
			lstData.add(map);
		}
		mIndexWrapper.updateData(lstData);
		mIndexWrapper.notifyDataSetChanged();

		// Fill each rank list with five empty rows until real data arrives
		Wrapper[] wrappers = new Wrapper[] { mZFWrapper, mDFWrapper, mMoneyInWrapper, mMoneyOutWrapper, mHSLWrapper, mZhenFuWrapper };
		for (int i = 0; i < wrappers.length; i++) {
			lstData = new ArrayList<Map<String, Object>>();
			// Five rows match the page count that requestQuote asks for and the largest count
			// onDataResponse accepts.
			for (int j = 0; j < 5; j++) {
				Map<String, Object> map = new HashMap<String, Object>();
				lstData.add(map);
			}
			wrappers[i].updateData(lstData);
			wrappers[i].notifyDataSetChanged();
		}
	}

	/**
	 * Tests whether the view's top-to-bottom span overlaps the visible window [offy, offy + scroll
	 * height). Example: offy 300 and height 800 give the window 300 to 1100; a view from 1000 to
	 * 1400 overlaps it, while one from 1200 to 1500 does not.
	 */
	private boolean isVisiable(View view, float offy) {
		return view.getBottom() > offy && view.getTop() < offy + mScrollView.getMeasuredHeight();
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Refresh resumes with the page; the scroll listener only restarts it after scrolling.
		startRankTask();
	}

	@Override
	public void requestData() {
		// Sections out of view are skipped entirely, so their rows keep the data from their last
		// response.
		float offy = mScrollView.getScrollY();
		if (isVisiable(mGvIndex, offy)) {
			requestIndexQuote();
		}
		for (int i = 0; i < VIEWS.length; i++) {
			if (isVisiable(VIEWS[i], offy)) {
				requestQuote(i);
			}
		}
	}

	@Override
	protected void onRankRefresh() {
		// Each rank refresh repeats the visibility check, so the set of requested sections follows
		// the current scroll position.
		requestData();
	}

	private void requestQuote(int index) {
		QuoteListPackage pkg = new QuoteListPackage(new QuoteFrameHead((short) 0));
		pkg.setSortType(IDS_SORTTYPE[index]);
		pkg.setRankType(IDS_RANKTYPE[index]);
		pkg.setListType(0);
		// The quote list index set below travels with the package and comes back in onDataResponse
		// to route the rows.
		pkg.setBitFlag(IDS_BIGFLAG[index]);
		pkg.setStartPage(0);
		pkg.setPageCount(5);
		pkg.setQuoteListIndex(index);
		requestQuote(pkg, null);
	}

	private void requestIndexQuote() {
		QuoteListPackage pkg = new QuoteListPackage(new QuoteFrameHead((short) 0));
		pkg.setGoodsCodes(CODES_INDEX);
		pkg.setListType(107);
		// The index -1 sends this response to the index grid rather than to a rank list.
		pkg.setQuoteListIndex(-1);
		requestQuote(pkg, null);
	}

	/**
	 * Both callbacks cast the parent to QuotePage, so this page must be hosted inside one.
	 */
	@Override
	protected void onDataStart(DataPackageImpl pkg) {
		((QuotePage) getParent()).onRefreshStart();
	}

	@Override
	protected void onDataFinish(DataPackageImpl pkg) {
		((QuotePage) getParent()).onRefreshFinish();
	}

	@Override
	protected void onDataResponse(DataPackageImpl pkg) {
		super.onDataResponse(pkg);
		if (pkg instanceof QuoteListPackage) {
			QuoteListPackage quoteListPkg = (QuoteListPackage) pkg;
			// Only the block read for 2955 is parsed; a null result leaves every list unchanged.
			byte[] data = quoteListPkg.getResponseData(2955);
			if (data != null) {
				try {
					int index = quoteListPkg.getQuoteListIndex();
					StructResponse response = new StructResponse(data);
					// The header is four shorts. The first and third are skipped, the second is a
					// bitmask of optional fields and the fourth is the row count.
					response.readShort();
					int flag = response.readShort();
					response.readShort();
					int count = response.readShort();
					// A count outside 0 to 5 drops the whole response, and the old rows stay on
					// screen.
					if (count < 0 || count > 5) {
						return;
					}
					List<Map<String, Object>> goodsLst = new ArrayList<Map<String, Object>>();
					for (int i = 0; i < count; i++) {
						String goodsCode = response.readString();
						// The reads must follow the byte layout exactly, since each field starts
						// where the last one ended. Optional fields are read only when their flag
						// bit is set. For example, flag 0x11 (bits 0 and 4) reads the volume unit,
						// the volume and HSL, and skips the rest.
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

						int drlr_ = 0;
						int drlc_ = 0;
						// Money-flow lists carry inflow, outflow and six further values that are skipped
						if (index == 2 || index == 3) {
							drlr_ = response.readInt();
							drlc_ = response.readInt();
							response.readInt();
							response.readInt();
							response.readInt();
							response.readInt();
							response.readInt();
							response.readInt();
						}

						if (((flag >>> 15) & 1) != 0) {
							int b = response.readByte();
							g.mMarginFlag = b;
						}

						// mZC is computed from values already on the Goods object, not from
						// anything read in this loop.
						g.mZC = g.mCC - g.mLastCC;

						Map<String, Object> map = new HashMap<String, Object>(g.toMap());
						// For lists other than money in and money out, both values stay zero, so
						// zj formats as "-". Example: inflow 150000 and outflow 30000 give 120000,
						// which formats as "12.00亿".
						long je = drlr_ - drlc_;
						map.put("zj", formatNumString2(je));
						map.put("zj_color", mTxtEqualColor);
						goodsLst.add(map);
					}
					
					// Wrappers are updated only after the whole loop finishes, so an exception
					// partway through the parse never shows partial rows. An index outside -1 to 5
					// is ignored.
					if (index == -1) {
						mIndexWrapper.updateData(goodsLst);
						mIndexWrapper.notifyDataSetChanged();
					} else if (index == 0) {
						mZFWrapper.updateData(goodsLst);
						mZFWrapper.notifyDataSetChanged();
					} else if (index == 1) {
						mDFWrapper.updateData(goodsLst);
						mDFWrapper.notifyDataSetChanged();
					} else if (index == 2) {
						mMoneyInWrapper.updateData(goodsLst);
						mMoneyInWrapper.notifyDataSetChanged();
					} else if (index == 3) {
						mMoneyOutWrapper.updateData(goodsLst);
						mMoneyOutWrapper.notifyDataSetChanged();
					} else if (index == 4) {
						mHSLWrapper.updateData(goodsLst);
						mHSLWrapper.notifyDataSetChanged();
					} else if (index == 5) {
						mZhenFuWrapper.updateData(goodsLst);
						mZhenFuWrapper.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Zero gives "-". Up to four digits gives the digits plus 万, for example 5000 gives "5000万".
	 * Longer values put a point four digits from the right, keep the first five characters and add
	 * 亿. For example, 12345 becomes "1.234亿", and 123456789 becomes "12345亿". If the fifth
	 * character is the point, it is dropped: 12345678 becomes "1234亿". A minus sign is put back in
	 * front for negative input.
	 */
	public static String formatNumString2(long num) {
		String data;
		if (num == 0) {
			return "-";
		}
		boolean sgn = num < 0 ? true : false;
		num = sgn ? -num : num;
		data = String.valueOf(num);
		data = data.trim();
		int length = data.length();
		String result;
		StringBuffer sb = new StringBuffer();
		if (length <= 4) {
			if (sgn) {
				sb.append("-");
			}
			sb.append(data);
			sb.append("万");
			result = sb.toString();
		} else {
			sb.append(data.substring(0, length - 4));
			sb.append(".");
			sb.append(data.substring(length - 4, length));

			data = sb.toString();
			sb = new StringBuffer();
			sb.append(data.substring(0, 5));

			data = sb.toString();
			if (data.charAt(4) == '.') {
				sb = new StringBuffer();
				sb.append(data.substring(0, 4));
				sb.append("亿");
			} else {
				sb.append("亿");
			}
			if (sgn) {
				sb.insert(0, "-");
			}
			result = sb.toString();
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows with bkCode open the detail view for that code. Rows with goodscode open the quote
		// view with every code in the same list and the clicked position, so the viewer can move
		// between neighbours. The empty placeholder rows have neither key, so clicking them does
		// nothing.
		CommonAdapter adapter = (CommonAdapter) parent.getAdapter();
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) adapter.getItem(position);
		if (map.containsKey("bkCode")) {
			String bkCode = (String) map.get("bkCode");
			gotoBKDetail(R.id.ixrira_frame, bkCode);
		} else if (map.containsKey("goodscode")) {
			String s = (String) map.get("goodscode");
			List<Map<String, Object>> lstData = adapter.getData();
			String codes[] = new String[lstData.size()];
			for (int i = 0; i < codes.length; i++) {
				codes[i] = (String) lstData.get(i).get("goodscode");
			}
			gotoQuote(codes, position);
		}
	}

	@Override
	public void onChangeTheme(int theme) {
		// Redrawing the rows makes getView read the current theme's colors again. The null checks
		// let this run before initPage has built the wrappers.
		if (mIndexWrapper != null) {
			mIndexWrapper.notifyDataSetChanged();
		}
		if (mZFWrapper != null) {
			mZFWrapper.notifyDataSetChanged();
		}
		if (mDFWrapper != null) {
			mDFWrapper.notifyDataSetChanged();
		}
		if (mMoneyInWrapper != null) {
			mMoneyInWrapper.notifyDataSetChanged();
		}
		if (mMoneyOutWrapper != null) {
			mMoneyOutWrapper.notifyDataSetChanged();
		}
		if (mHSLWrapper != null) {
			mHSLWrapper.notifyDataSetChanged();
		}
		if (mZhenFuWrapper != null) {
			mZhenFuWrapper.notifyDataSetChanged();
		}
	}
}
