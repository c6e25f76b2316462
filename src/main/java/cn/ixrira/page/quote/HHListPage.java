/*
 * Shows a grid of three fixed Hang Seng indexes above a sortable, paged quote list. requestData
 * sends two QuoteListPackage requests, one tagged with quote list index -1 for the grid and one
 * tagged 0 for the list. onDataResponse parses both from the same record layout and uses that tag
 * to pick the adapter. The list holds only a window of rows starting at mStartPosition, and each
 * response replaces the window instead of adding to it. Sorting moves the window back to 0, and
 * timed rank refreshes reload it unless the more helper reports it has started.
 */
package cn.ixrira.page.quote;

import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.gallenia.libs.helper.SortHelper;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.tangram.adapter.CommonAdapter;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.RefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 恒生指数页面
 *
 */
public class HHListPage extends PageImpl implements AdapterView.OnItemClickListener
{
	//指数
	private GridView mGvIndex = null;
	/**
	 * Grid adapter whose rows are first seeded by initData with code and name only, then replaced
	 * by the maps from the index response.
	 */
	private Wrapper mIndexWrapper = null;
	/**
	 * Matched to NAMES_INDEX by position and also sent as the goods codes of the index request.
	 */
	private String[] CODES_INDEX = new String[]{"HKHSI","HKHSCEI","HKHSCCI"};
	private String[] NAMES_INDEX = new String[]{"恒生指数","国企指数","红筹指数"};

	//品种列表
	private RefreshListView mLvGoodsList = null;
	/**
	 * Holds only the current window of rows, not every row from the first one.
	 */
	private Wrapper mGoodsListWrapper = null;

	//没有数据处理
	private InfoEmptyHelper mEmptyHelper = null;
	//分页
	private InfoMoreHelper mMoreHelper = null;

	/**
	 * 1 when sorting by the change column, 4 when sorting by the price column; set in onSort.
	 */
	private int mRankType = 1;
	/**
	 * 0 when the sort helper reports 2, otherwise 1.
	 */
	private int mSortType = 0;

	// 排序表头
	private TextView mTvPrice = null;
	private TextView mTvZf = null;
	private SortHelper mSortHelper = null;

	/**
	 * Offset of the first row in the window. Pull-to-refresh lowers it by 15 (never below 0), a
	 * sort change resets it to 0, and a load-more response sets it to mMoreStartPosition.
	 */
	private int mStartPosition = 0;//刷新起始位置
	/**
	 * Offset of the pending load-more request. It only becomes mStartPosition when a response
	 * marked requestMore arrives, so a load-more that gets no response leaves the window as it
	 * was.
	 */
	private int mMoreStartPosition = 0;//加载更多的起始位置
	@Override
	protected void initPage() {
		mGvIndex = (GridView) findViewById(R.id.hhlist_gv_index);
		mGvIndex.setOnItemClickListener(this);
		mIndexWrapper = new Wrapper(mGvIndex.getAdapter())
		{
			@Override
			public View getView(int position, Map<String, Object> map, int layoutId, View convertView) {
				// Seed rows from initData carry no zdVal, so the colouring step is skipped until
				// the index response has filled them.
				convertView.setBackgroundResource(SecurityHome.mItemSelector);
				TextView tvGoodsName = (TextView)convertView.findViewWithTag("goodsname");
				tvGoodsName.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE);
				TextView tvPrice = (TextView)convertView.findViewWithTag("price");
				if(map.containsKey("zdVal"))
				{
					double zdVal = (Double)map.get("zdVal");
					if(zdVal > 0)
						tvGoodsName.setBackgroundColor(FontUtils.COLOR_BG_RISE);
					else if(zdVal < 0)
						tvGoodsName.setBackgroundColor(FontUtils.COLOR_BG_FALL);
					else
						tvGoodsName.setBackgroundColor(FontUtils.COLOR_BG_EQUAL);
				}
				// The base class binds the map values after the view has been styled.
				return super.getView(position, map, layoutId, convertView);
			}
		};

		mSortHelper = new SortHelper();
		mSortHelper.setImageFall(R.drawable.icon_sort_fall);
		mSortHelper.setImageRise(R.drawable.icon_sort_rise);

		mTvPrice = (TextView) findViewById(R.id.item_tv_price);
		mTvZf = (TextView) findViewById(R.id.item_tv_zf);
		// 涨跌排序
		mSortHelper.addSortItem(mTvPrice , 3);
		mSortHelper.addSortItem(mTvZf , 3);
		mSortHelper.setItemTextColor(this.getContext().getResources().getColor(R.color.txt_gray));
		mSortHelper.setItemSelectedTextColor(this.getContext().getResources().getColor(R.color.txt_gray));
		// Default sort state matches the starting field values: change column with mRankType 1,
		// and 2 giving mSortType 0.
		mSortHelper.setDefaultSort(mTvZf, 2);
		mSortHelper.setOnSortListener(new SortHelper.OnSortListener() {
			@Override
			public void onSort(TextView tv,	int sort) {
				//请求数据
				if (sort == 2)
					mSortType = 0;
				else
					mSortType = 1;
				// The rank type follows the tapped header; any other view keeps the previous rank
				// type.
				if (tv == mTvPrice)
					mRankType = 4;
				else if (tv == mTvZf)
					mRankType = 1;
				// The window restarts at the top and the list scrolls to row 0 before the request,
				// so the new order is shown from its first row.
				mStartPosition = 0;//切换排序, 把scroll滚动到顶端.

				mLvGoodsList.setSelection(0);
				requestData();
			}
		});

		//分页
		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				requestDataMore();
			}
		});

		//缺省视图
		//没有数据处理
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				requestData();
			}
		});

		//行情数据
		mLvGoodsList = (RefreshListView) findViewById(R.id.hhlist_lv_goodslist);
		// 自动下拉更多
		mLvGoodsList.setOnAutoloadListener(new RefreshListView.OnAutoloadListener() {
			@Override
			public void onAutoload(){
				if (mMoreHelper.canLoading())
					requestDataMore();
			}
		});

		// 下拉刷新
		mLvGoodsList.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh(){
				// Pulls the window back one page, e.g. 30 becomes 15, and 10 becomes -5, which is
				// clamped to 0.
				mStartPosition -= 15;//显示上一页的数据
				if(mStartPosition < 0)mStartPosition = 0;
				requestData();
			}

			@Override
			public void beforeRefresh(){
				mLvGoodsList.updateRefreshDate("更新时间:"+ FORMAT_REFRESH.format(Calendar.getInstance().getTime()));
			}

			@Override
			public void afterRefresh(){
			};
		});

		// 品种列表
		mLvGoodsList.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// List positions count header views, so taps on headers or past the data rows are
				// ignored.
				if ((position >= mLvGoodsList.getHeaderViewsCount())
						&& (position < (mGoodsListWrapper.getDataCount() + mLvGoodsList.getHeaderViewsCount())))
				{
					List<Map<String, Object>> lstData = mGoodsListWrapper.getData();
					String[] codes = new String[lstData.size()];
					for (int i = 0; i < codes.length; i++) {
						codes[i] = (String) lstData.get(i).get("goodscode");
					}
					// Passes the codes of every row in the window, plus the tapped row's index
					// inside that window.
					gotoQuote(codes, position - mLvGoodsList.getHeaderViewsCount());
				}
			}
		});

		mGoodsListWrapper = new Wrapper(mLvGoodsList.getAdapter())
		{
			@Override
			public View getView(int position, Map<String, Object> map, int layoutId, View convertView){

				convertView.setBackgroundResource(SecurityHome.mItemSelector);
				TextView tvGoodsName = (TextView)convertView.findViewWithTag("goodsname");
				tvGoodsName.setTextColor(mTextColor);
				tvGoodsName.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE);

				LinearLayout zfArea = (LinearLayout) convertView.findViewById(R.id.item_ll_zfarea);

				TextView tvZf = (TextView) convertView.findViewById(R.id.item_tv_zf);
				tvZf.setText((String) map.get("zf"));
				double zdVal = (Double)map.get("zdVal");
				if(zdVal > 0)
					zfArea.setBackgroundColor(FontUtils.COLOR_BG_RISE);
				else if(zdVal < 0)
					zfArea.setBackgroundColor(FontUtils.COLOR_BG_FALL);
				else
					zfArea.setBackgroundColor(FontUtils.COLOR_BG_EQUAL);
				tvZf.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);

				TextView tvPrice = (TextView) convertView.findViewWithTag("price");
				tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
				return super.getView(position, map, layoutId, convertView);
			}
		};
	}

	@Override
	protected void initData() {
		//指数
		List<Map<String, Object>> lstData = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < CODES_INDEX.length; i++)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("goodscode", CODES_INDEX[i]);
			map.put("goodsname", NAMES_INDEX[i]);
			lstData.add(map);
		}
		// Seeds the grid so the index names show before any quote data arrives.
		this.mIndexWrapper.updateData(lstData);
		this.mIndexWrapper.notifyDataSetChanged();
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// On resume this calls startRankTask instead of calling requestData directly.
		startRankTask();
	}

	@Override
	public void requestData() {
		//品种列表
		requestGGTQuote(mStartPosition, false);
		//请求指数
		requestIndexQuote();
	}

	private void requestIndexQuote() {
		QuoteListPackage pkg = new QuoteListPackage(new QuoteFrameHead((short) 0));
		pkg.setGoodsCodes(CODES_INDEX);
		pkg.setListType(107);
		// The -1 tag sends this response to the grid in onDataResponse.
		pkg.setQuoteListIndex(-1);//-1 表示指数行情
		// Passes no helper, so the empty and more views are not driven by the index request.
		requestQuote(pkg, null);
	}

	@Override
	protected void onRankRefresh() {
		// The null check covers a call before initPage has built the helper.
		if (mMoreHelper == null || !mMoreHelper.isStarted())
		{
			requestData();
		}
	}

	/**
	 * 获取行情列表数据
	 *
	 */
	protected void requestGGTQuote(int startPage, boolean requestMore) {
		QuoteListPackage pkg = new QuoteListPackage(new QuoteFrameHead((short) 0));
		pkg.setListType(207);
		pkg.setSortType(mSortType);
		pkg.setRankType(mRankType);
		pkg.setStartPage(startPage);
		pkg.setQuoteListIndex(0);
		pkg.setRequestMore(requestMore);

		// A load-more reports through the more helper; a normal load reports through the empty
		// helper.
		requestQuote(pkg, requestMore ? mMoreHelper : mEmptyHelper);
	}

	/*
	 * 加载更多
	 */
	protected void requestDataMore() {
		// The next window starts 15 rows before the end of the current one, e.g. start 0 with 30
		// rows gives 0 + 30 - 15 = 15.
		mMoreStartPosition = mStartPosition + mGoodsListWrapper.getDataCount() - 15;
		requestGGTQuote(mMoreStartPosition, true);
	}

	@Override
	protected void onDataFinish(DataPackageImpl pkg){
		// Ends the pull-to-refresh state and tells the parent page. The parent must be a QuotePage
		// or the cast throws.
		mLvGoodsList.onRefreshFinished();

		((QuotePage)getParent()).onRefreshFinish();
	}

	@Override
	protected void onDataStart(DataPackageImpl pkg){
		((QuotePage)getParent()).onRefreshStart();
	}

	@Override
	protected void onDataResponse(DataPackageImpl pkg){
		super.onDataResponse(pkg);

		if(pkg instanceof QuoteListPackage){

			QuoteListPackage quoteListPkg = (QuoteListPackage)pkg;
			// Without a body in part 2955 the response is ignored.
			byte[] data = quoteListPkg.getResponseData(2955);
			if(data != null){
				StructResponse response = new StructResponse(data);
				// The header is four shorts: list type, a reserved field, the total row count, and
				// the record count.
				int listType = response.readShort();
				response.readShort();//保留字段
				int total = response.readShort();
				int count = response.readShort();
				List<Map<String, Object>> goodsLst = new ArrayList<Map<String, Object>>();
				for(int i = 0; i < count; i++){
					String goodsCode = response.readString();
					// Goods comes from the shared goods manager by code, so these fields update
					// the object that other users of that manager also hold.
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
					// Records of list type 105 carry one extra short, which is read and discarded
					// to keep the reader aligned.
					if(listType == 105){
						response.readShort();
					}
					goodsLst.add(g.toMap());
				}
				int index = quoteListPkg.getQuoteListIndex();
				if(index == -1){//恒生指数
					mIndexWrapper.updateData(goodsLst);
					mIndexWrapper.notifyDataSetChanged();
				}else if(index == 0){
					if(quoteListPkg.isRequestMore()){
						// Commits the load-more offset before the paging check below, which
						// depends on it.
						mStartPosition = mMoreStartPosition;
					}
					mGoodsListWrapper.updateData(goodsLst);
					mGoodsListWrapper.notifyDataSetChanged();
					//分页
					mMoreHelper.showMore(total > mGoodsListWrapper.getDataCount() + mStartPosition);
					mMoreHelper.setLoadMoreHint(total, mGoodsListWrapper.getDataCount() + mStartPosition);

					if(quoteListPkg.isRequestMore()){
						// The new window begins 15 rows further on, so each row already on screen
						// now sits 15 positions higher; stepping back 15 keeps the same rows in
						// view.
						mLvGoodsList.setSelection(mLvGoodsList.getFirstVisiblePosition() - 15);//加载更多, 向上回退一页的位置
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Grid positions have no header offset, so the position is passed unchanged.
		CommonAdapter adapter = (CommonAdapter)parent.getAdapter();
		Map<String, Object> map = (Map<String, Object>)adapter.getItem(position);
		if (map.containsKey("goodscode"))
		{
			String s = (String)map.get("goodscode");
			List<Map<String, Object>> lstData = adapter.getData();
			String[] codes = new String[lstData.size()];
			for (int i = 0; i < codes.length; i++) {
				codes[i] = (String) lstData.get(i).get("goodscode");
			}
			gotoQuote(codes, position);
		}
	}
	
	@Override
	public void onChangeTheme(int theme){

		// Redraws both adapters so their rows use the new theme. The null checks allow this to run
		// before initPage.
		if (mIndexWrapper != null) {
			mIndexWrapper.notifyDataSetChanged();
		}
		if (mGoodsListWrapper != null) {
			mGoodsListWrapper.notifyDataSetChanged();
		}
	}

}
