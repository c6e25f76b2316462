/*
 * Shows a ranked list of sectors, each with its change rate, latest price and one constituent
 * stock. The first three entries go into a grid and the rest into a pull-to-refresh list. Reloads
 * from resume, sorting, pull-refresh and retry all go through requestBKList with offset 0, while
 * paging starts after the rows already shown. onDataResponse decodes the binary reply into row
 * maps, refills the grid and list on the first page or appends on later pages, then updates the
 * load-more footer from the reported total. Load start and finish are forwarded to the parent
 * page, which must be a QuotePage.
 */
package cn.ixrira.page.quote;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.Goods;
import cn.ixrira.data.pkg.quote.BKListPackage;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.utils.FontUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.helper.SortHelper;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.tangram.adapter.CommonAdapter;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.RefreshListView;
import com.gallenia.libs.widget.RefreshListView.OnAutoloadListener;
import com.gallenia.libs.widget.RefreshListView.OnRefreshListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BKListPage extends PageImpl implements OnItemClickListener {

	/**
	 * 排行方式
	 */
	public static final String EXTRA_KEY_RANK_TYPE = "key_rank_type";
	/**
	 * 排序方式
	 */
	public static final String EXTRA_KEY_SORT_TYPE = "key_sort_type";

	/**
	 * Adapter wrapper for the list; onDataResponse replaces or appends its rows, and its row count
	 * feeds both the paging offset and the load-more decision.
	 */
	private Wrapper mQuoteWrapper = null;

	private GridView mGvBk = null;

	/**
	 * Adapter wrapper for the top grid; it holds COUNT_INDEX placeholder maps until the first page
	 * arrives, then the first COUNT_INDEX rows, or none if that page had fewer.
	 */
	private Wrapper mBkWrapper = null;

	/**
	 * The empty helper drives full reloads and the more helper drives paging; requestBKList
	 * compares the helper it is given with mMoreHelper to choose the start offset.
	 */
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;

	// 报价列表
	private RefreshListView mLvQuote = null;

	// 涨幅格式化
	private DecimalFormat mZFFormater = new DecimalFormat("0.00%");

	/**
	 * Sort direction sent with each request: 0 after sort state 2, which is the default, and 1
	 * after sort state 1.
	 */
	private int mSortType = 0;

	private int mRankType = 1;


	private SortHelper mSortHelper = null;

	/**
	 * Uses the same pattern as mZFFormater; both turn a ratio such as 0.025 into "2.50%".
	 */
	private DecimalFormat mZFFormatter = new DecimalFormat("0.00%");

	private TextView mTvZf = null;

	/**
	 * Number of leading rows moved into the grid; it is also added to the list count when deciding
	 * whether more rows remain.
	 */
	private int COUNT_INDEX = 3;

	@Override
	protected void initPage() {
		mGvBk = (GridView) findViewById(R.id.bklist_gv_bk);
		mGvBk.setOnItemClickListener(this);
		// The name background is set before super.getView and follows the sign of bkZf_val;
		// placeholder maps without that key leave the background unchanged.
		mBkWrapper = new Wrapper(mGvBk.getAdapter()) {

			@Override
			public View getView(int position, Map<String, Object> map,
					int layoutId, View view) {
				view.setBackgroundResource(SecurityHome.mItemSelector);
				final TextView tvGoodsName = (TextView) view
						.findViewWithTag("bkName");

				tvGoodsName.setTextSize(TypedValue.COMPLEX_UNIT_SP,DataModule.G_QUOTELIST_TEXTSIZE);

				if (map.containsKey("bkZf_val")) {
					final float zdVal = (Float) map.get("bkZf_val");
					if (zdVal > 0) {
						tvGoodsName.setBackgroundColor(FontUtils.COLOR_BG_RISE);
					} else if (zdVal < 0) {
						tvGoodsName.setBackgroundColor(FontUtils.COLOR_BG_FALL);
					} else {
						tvGoodsName
								.setBackgroundColor(FontUtils.COLOR_BG_EQUAL);
					}
				}
				return super.getView(position, map, layoutId, view);
			}
		};

		mTvZf = (TextView) findViewById(R.id.item_tv_zf);

		mSortHelper = new SortHelper();
		mSortHelper.setImageFall(R.drawable.icon_sort_fall);
		mSortHelper.setImageRise(R.drawable.icon_sort_rise);
		// The change-rate header is the only sortable column; its default state 2 maps to
		// mSortType 0, which matches the field's initial value.
		mSortHelper.addSortItem(mTvZf, 3);
		mSortHelper.setItemTextColor(getContext().getResources().getColor(
				R.color.txt_gray));
		mSortHelper.setItemSelectedTextColor(getContext().getResources()
				.getColor(R.color.txt_gray));
		mSortHelper.setDefaultSort(mTvZf, 2);
		mSortHelper.setOnSortListener(new SortHelper.OnSortListener() {

			@Override
			public void onSort(TextView tv, int sortType) {
				// Only states 1 and 2 change the direction; any other value keeps the previous one
				// but still triggers a reload.
				if (sortType == 2) {
					mSortType = 0;
				} else if (sortType == 1) {
					mSortType = 1;
				}

				if (tv == mTvZf) {
					mRankType = 1;
				}

				requestData();

			}
		});

		// 空状态
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				requestData();
			}
		});

		// 更多状态
		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				requestDataMore();
			}
		});

		// 报价列表
		mLvQuote = (RefreshListView) findViewById(R.id.bklist_lv_quote);
		mLvQuote.setOnAutoloadListener(new OnAutoloadListener() {

			@Override
			public void onAutoload() {
				// Autoload fetches the next page only when the more helper allows loading.
				if (mMoreHelper.canLoading()) {
					requestDataMore();
				}
			}
		});

		mLvQuote.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				requestData();
			}

			@Override
			public void beforeRefresh() {
				mLvQuote.updateRefreshDate("更新时间:"+getCurrRefreshTime());
			}

			@Override
			public void afterRefresh() {
			}
		});

		mLvQuote.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {

				// List positions are offset by one from data indices, so index-1 picks the row;
				// positions past the data count are ignored.
				if (index <= mQuoteWrapper.getDataCount()){

					Map<String, Object> map = mQuoteWrapper.getItem(index-1);
					String bkCode = (String) map.get("goodscode");
					gotoBKDetail(R.id.ixrira_frame, bkCode);
				}
			}
		});

		// Rows are built by super.getView first and then restyled: text size, name color from
		// mTextColor, the constituent area's background from bg_color, and change-rate text two sp
		// larger than the list size.
		mQuoteWrapper = new Wrapper(mLvQuote.getAdapter()) {

			@Override
			public View getView(int position, Map<String, Object> map,
					int layoutId, View view) {

				View v = super.getView(position, map, layoutId, view);
				v.setBackgroundResource(SecurityHome.mItemSelector);
				TextView tvGoodsName = (TextView) v.findViewWithTag("goodsname");
				tvGoodsName.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE);
				if (tvGoodsName != null) {
					tvGoodsName.setTextColor(BKListPage.mTextColor);
				}
				
				View subArea = v.findViewById(R.id.item_ll_subarea);
				// onDataResponse puts an Integer under bg_color for every row, and this unboxing
				// cast expects it to be present.
				int color = (Integer) map.get("bg_color");
				subArea.setBackgroundColor(color);

				TextView tvZf = (TextView) view.findViewWithTag("zf");
				
				tvZf.setTextSize(TypedValue.COMPLEX_UNIT_SP,DataModule.G_QUOTELIST_TEXTSIZE + 2);
				
				return v;
			}
		};

	}

	@Override
	protected void initData() {
		// Fills the grid with COUNT_INDEX empty maps so its cells appear before data arrives;
		// these maps have no bkCode or bkZf_val, so clicks and coloring skip them.
		List<Map<String, Object>> lstData = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < COUNT_INDEX; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			lstData.add(map);
		}
		mBkWrapper.updateData(lstData);
		mBkWrapper.notifyDataSetChanged();
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();

		// Each resume reloads from offset 0, replacing both the grid and the list.
		requestData();
	}

	@Override
	protected void receiveData(Bundle data) {

		// Bundle values override the current settings only for keys that are present; a null
		// bundle leaves both unchanged.
		if (data != null) {
			if (data.containsKey(EXTRA_KEY_RANK_TYPE)) {
				mRankType = data.getInt(EXTRA_KEY_RANK_TYPE);
			}

			if (data.containsKey(EXTRA_KEY_SORT_TYPE)) {
				mSortType = data.getInt(EXTRA_KEY_SORT_TYPE);
			}
		}
	}

	/**
	 * 主动发起请求
	 */
	@Override
	public void requestData() {
		requestBKList(mEmptyHelper);
	}

	/**
	 * 请求更多数据
	 */
	public void requestDataMore() {
		requestBKList(mMoreHelper);
	}

	@Override
	protected void onDataFinish(DataPackageImpl datapkg) {
		// Ends the list's pull-refresh animation and notifies the parent; the cast throws
		// ClassCastException if the parent is not a QuotePage.
		mLvQuote.onRefreshFinished();
		((QuotePage) getParent()).onRefreshFinish();
	}

	@Override
	protected void onDataStart(DataPackageImpl datapkg) {
		((QuotePage) getParent()).onRefreshStart();
	}

	/**
	 * 请求板块列表
	 */
	private void requestBKList(AbstractNetworkHelper handler) {
		QuoteFrameHead head = new QuoteFrameHead((short) 0);
		BKListPackage request = new BKListPackage(head);
		request.setBKSortType(mSortType);

		request.setRankType(1);

		// 请求更多时
		if (handler == mMoreHelper) {
			// The next page starts after the boards in the list plus those moved into the top
			// grid.
			request.setStartPage(mQuoteWrapper.getDataCount() + mBkWrapper.getDataCount());
		} else {
			// Offset 0 marks a full reload; onDataResponse checks getStartPage() == 0 to decide
			// between replacing and appending.
			request.setStartPage(0);
		}
		this.requestQuote(request, handler);
	}


	@Override
	protected void onDataResponse(DataPackageImpl data) {
		if (data instanceof BKListPackage) {

			BKListPackage bkDetailPkg = (BKListPackage) data;
			// A null body leaves both adapters and the footer untouched.
			byte[] tmp = bkDetailPkg.getResponseData(2984);


			if (tmp != null) {

				StructResponse in = new StructResponse(tmp);
				// The reply begins with two shorts: the total used for the footer and the number
				// of records that follow.
				int total = in.readShort();
				int count = (int) (in.readShort());

				List<Map<String, Object>> goodsLst = new ArrayList<Map<String, Object>>();
				int color = mTxtEqualColor;

				// The loop runs count times; i is not used for reading, so rows are added in the
				// order they appear in the reply.
				for (int i = count-1; i >= 0; i--) {


					Map<String, Object> map = new HashMap<String, Object>();

					// Fields are read one after another in a fixed order, including the
					// constituent code that is read and discarded; skipping any read would shift
					// every later field.
					String code = in.readString();
					// The goods object for this code is updated in place with the name, decimal
					// count, price and sector id.
					Goods bkGoods = getGoodsManager().getGoods(code);
					// 商品名
					String name = in.readString();
					bkGoods.setGoodsName(name);
					// 小数位数
					int decLen = in.readByte();
					bkGoods.mPriceDecimLen = decLen;
					// 最新价
					int price = in.readInt();
					bkGoods.mCurrPrice = price;
					// 涨跌幅
					float zf = in.readInt();

					int module_id = in.readShort();
					bkGoods.mBkId = module_id;

					// 字体颜色
					if (zf > 0) {
						color = mTxtRiseColor;
					} else if (zf < 0) {
						color = mTxtFallColor;
					}

					// 构成股票代码
					in.readString();
					// 构成股票名称
					String cfg_name = in.readString();
					// 构成股票现价小数位数
					int cfg_decLen = in.readByte();
					// 构成股票最新价
					int cfg_lp = in.readInt();
					// 构成股票涨跌幅
					float cfg_zf = in.readInt();

					map.put("goodscode", bkGoods.getGoodsCode());
					map.put("goodsname",bkGoods.getGoodsName());
					// Change rates arrive as integers scaled by 10000: 250 becomes 0.025 and is
					// shown as "+2.50%", -125 is shown as "-1.25%", and 0 is shown as "--%".
					if (zf > 0) {
						map.put("zf", "+"+mZFFormater.format(zf / 10000));
					} else if (zf < 0) {
						map.put("zf", mZFFormater.format(zf / 10000));
					} else {
						map.put("zf", "--%");
					}

					map.put("zf_color", color);
					map.put("price", Goods.getPrice(price, decLen));
					map.put("price_color", color);

					map.put("sub_goodsname", cfg_name);
					map.put("sub_price", Goods.getPrice(cfg_lp, cfg_decLen));

					// The sign of the constituent's change rate picks the sub-area background, and
					// the same text is stored under both sub_zf and goodsZf.
					int subColor = FontUtils.COLOR_BG_EQUAL;
					if (cfg_zf > 0) {
						subColor = FontUtils.COLOR_BG_RISE;
						map.put("sub_zf", "+"+mZFFormater.format(cfg_zf / 10000));
						map.put("goodsZf", "+"+mZFFormatter.format(cfg_zf / 10000));
					} else if (cfg_zf < 0) {
						subColor = FontUtils.COLOR_BG_FALL;
						map.put("sub_zf", mZFFormater.format(cfg_zf / 10000));
						map.put("goodsZf", mZFFormatter.format(cfg_zf / 10000));
					} else {
						map.put("sub_zf", "--%");
						map.put("goodsZf", "--%");
					}
					map.put("bg_color", subColor);
					// 版块名
					map.put("bkName", name);
					map.put("bkCode", code);
					map.put("bkId", module_id);
					if (zf > 0) {

						color = mTxtRiseColor;
						map.put("bkZf", "+"+mZFFormatter.format(zf / 10000));
					} else if (zf < 0) {
						color = mTxtFallColor;
						map.put("bkZf", mZFFormatter.format(zf / 10000));
					} else {
						map.put("bkZf", "--%");
					}
					// 当前板块涨跌幅
					map.put("bkZf_val", zf);
					// 当前板块涨跌幅颜色
					map.put("bkZf_color", color);
					// 商品名
					map.put("goodsName", cfg_name);

					goodsLst.add(map);
				}

				// On the first page, the leading COUNT_INDEX rows move to the grid only if at
				// least that many arrived; otherwise the grid is cleared and all rows stay in the
				// list.
				if (bkDetailPkg.getStartPage() == 0) {
					List<Map<String, Object>> topBkLst = new ArrayList<Map<String, Object>>();
					if (goodsLst.size() >= COUNT_INDEX) {
						for (int i = 0; i < COUNT_INDEX; i++) {
							topBkLst.add(goodsLst.remove(0));
						}
					}

					mBkWrapper.updateData(topBkLst);
					mBkWrapper.notifyDataSetChanged();

					mQuoteWrapper.updateData(goodsLst);
				} else {
					mQuoteWrapper.appendData(goodsLst);
				}

				mQuoteWrapper.notifyDataSetChanged();

				// The more footer is shown while the total exceeds list rows plus grid rows; for
				// example, with a total of 50 and a first page of 20, the list holds 17 rows and
				// 50 > 20, so the footer stays.
				mMoreHelper.showMore(total > mQuoteWrapper.getDataCount()
						+ COUNT_INDEX);

				mMoreHelper.setLoadMoreHint(total, mQuoteWrapper.getDataCount());
			}
		}
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {

		int itemId = menuitem.getItemId();

		// Item 0 closes the page and item 2 opens search; other ids are ignored.
		if (itemId == 0) {
			// 返回按钮
			finish();
		} else if (itemId == 2) {
			// 搜索
			gotoSearch(R.id.ixrira_frame);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		
		CommonAdapter adapter = (CommonAdapter) parent.getAdapter();
		Map<String, Object> map = (Map<String, Object>) adapter.getItem(index);
		
		// Only rows carrying bkCode navigate, so tapping the empty placeholders from initData does
		// nothing.
		if (map.containsKey("bkCode")) {
			String bkCode = (String) map.get("bkCode");
			gotoBKDetail(R.id.ixrira_frame, bkCode);
		}
	}

	@Override
	public void onChangeTheme(int theme) {

		// The null checks cover a theme change that arrives before initPage has created the
		// wrappers; redrawing makes each getView apply the current colors.
		if (mQuoteWrapper != null) {
			mQuoteWrapper.notifyDataSetChanged();
		}

		if (mBkWrapper != null) {
			mBkWrapper.notifyDataSetChanged();
		}
	}
}
