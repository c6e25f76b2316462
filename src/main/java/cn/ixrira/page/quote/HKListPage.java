/*
 * Shows a sortable list of quote rows that grows one page at a time. requestHKQuote sends the
 * start offset, and that offset also sets the mode. At 0 the response replaces the rows and the
 * empty helper reports the load. Above 0 the response is appended and the more helper reports it.
 * A load-more uses the current row count as the offset, while resume, pull-to-refresh, retry and
 * sort changes all reload from 0. Timed rank refresh does nothing here.
 */
package cn.ixrira.page.quote;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.Goods;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.pkg.quote.QuoteListPackage;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;

import com.android.haitong.R;
import com.gallenia.libs.helper.SortHelper;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.RefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 港股页面
 * 
 */
public class HKListPage extends PageImpl
{
	// 品种列表
	private RefreshListView mLvGoodsList = null;
	/**
	 * Holds every row loaded so far; load-more responses add to it.
	 */
	private Wrapper mGoodsListWrapper = null;

	// 没有数据处理
	private InfoEmptyHelper mEmptyHelper = null;
	// 分页
	private InfoMoreHelper mMoreHelper = null;

	/**
	 * 1 when sorting by the change column, 4 when sorting by the price column; set in onSort.
	 */
	private int mRankType = 1;
	/**
	 * 0 when the sort helper reports 2, otherwise 1.
	 */
	private int mSortType = 0;
	
	//排序表头
    private TextView mTvPrice = null;
    private TextView mTvZf = null;

	private SortHelper mSortHelper = null;

	@Override
	protected void initPage()
	{
		mSortHelper = new SortHelper();
		mSortHelper.setImageFall(R.drawable.icon_sort_fall);
		mSortHelper.setImageRise(R.drawable.icon_sort_rise);

        mTvPrice = (TextView)findViewById(R.id.item_tv_price);
        mTvZf = (TextView)findViewById(R.id.item_tv_zf);
		//涨跌排序 
		mSortHelper.addSortItem(mTvPrice , 3);
		mSortHelper.addSortItem(mTvZf , 3);
		
		mSortHelper.setItemTextColor(this.getContext().getResources().getColor(R.color.txt_gray));
		mSortHelper.setItemSelectedTextColor(this.getContext().getResources().getColor(R.color.txt_gray));
		
		// Default sort state matches the starting values of mRankType and mSortType.
		mSortHelper.setDefaultSort(mTvZf, 2);
		mSortHelper.setOnSortListener(new SortHelper.OnSortListener() {
			
			@Override
			public void onSort(TextView tv, int sort) {
				
				//请求数据
				if (sort == 2)
					mSortType = 0;
				else
					mSortType = 1;
				if (tv == mTvPrice)
					mRankType = 4;
				else if (tv == mTvZf)
					mRankType = 1;

				// Empties the list so the old order is not shown while the new first page loads.
				mGoodsListWrapper.clearData();
				mGoodsListWrapper.notifyDataSetChanged();

				requestData();
			}
		});

		// 分页
		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				requestDataMore();
			}
		});

		// 缺省视图
		// 没有数据处理
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				requestData();
			}
		});

		//行情数据
		mLvGoodsList = (RefreshListView) findViewById(R.id.hklist_lv_goodslist);
		// 下拉刷新
		mLvGoodsList.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh(){
				// Reloads from offset 0, which drops any pages added by load-more.
				requestData();
			}
			
			@Override
			public void beforeRefresh(){
				mLvGoodsList.updateRefreshDate("更新时间:"+ FORMAT_REFRESH.format(Calendar.getInstance().getTime()));
			}
			
			@Override
			public void afterRefresh(){
				
			}
		});
		
		//品种列表
        mLvGoodsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           	@Override
           	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        	{
				// Subtracts one from the list position to get the data index, and opens the quote
				// for that single code.
				gotoQuote(((String) mGoodsListWrapper.getItem(position - 1).get("goodscode")));
            }
         });

		mGoodsListWrapper = new Wrapper(mLvGoodsList.getAdapter())
		{
			@Override
			public View getView(int position, Map<String, Object> map, int layoutId, View convertView){

				convertView.setBackgroundResource(SecurityHome.mItemSelector);
				TextView tvGoodsName = (TextView) convertView.findViewWithTag("goodsname");
				tvGoodsName.setTextColor(mTextColor);

				LinearLayout zfArea = (LinearLayout) convertView.findViewById(R.id.item_ll_zfarea);

				TextView tvZf = (TextView) convertView.findViewById(R.id.item_tv_zf);
				tvZf.setText((String) map.get("zf"));
				// The background colour is read from the map's zf_color entry as an Integer.
				zfArea.setBackgroundColor((Integer) map.get("zf_color"));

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
		// On resume this reloads the first page directly.
		requestData();
	}

	@Override
	public void requestData(){
		// 获取行情列表数据
		requestHKQuote(0);
	}

	/**
	 * Left empty, so the timed rank task triggers no reload on this page.
	 */
	@Override
	protected void onRankRefresh() {

	}

	/*
	 * 获取行情列表数据
	 */
	protected void requestHKQuote(int startPage)
	{
		QuoteListPackage pkg = new QuoteListPackage(new QuoteFrameHead((short) 0));
		pkg.setListType(35);
		pkg.setSortType(mSortType);
		pkg.setRankType(mRankType);
		pkg.setStartPage(startPage);

		// startPage doubles as the mode flag; onDataResponse checks getStartPage() against 0 to
		// choose between replacing and appending.
		requestQuote(pkg, startPage > 0 ? mMoreHelper : mEmptyHelper);
	}

	/*
	 * 加载更多
	 */
	protected void requestDataMore() {
		// The offset is the loaded row count, e.g. 20 rows asks for rows from 20 onward, with no
		// overlap.
		requestHKQuote(mGoodsListWrapper.getDataCount());
	}

	@Override
	protected void onDataFinish(DataPackageImpl pkg){
		mLvGoodsList.onRefreshFinished();
	}
	
	@Override
	protected void onDataResponse(DataPackageImpl pkg) {
		super.onDataResponse(pkg);
		if (pkg instanceof QuoteListPackage) {
			QuoteListPackage quoteListPkg = (QuoteListPackage)pkg;
			byte[] data = quoteListPkg.getResponseData(2955);
			// Without a body in part 2955 the response is ignored.
			if (data == null)
				return;
			StructResponse response = new StructResponse(data);
			// Header fields are read in order: list type, a reserved short, the total row count,
			// and the record count.
			int listType = response.readShort();
			response.readShort();
			int total = response.readShort();
			int count = response.readShort();
			List<Map<String, Object>> goodsLst = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < count; i++) {
				String goodsCode = response.readString();

				// Goods comes from the shared goods manager, so these reads update the object that
				// other users of that manager also hold.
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

				// Records of list type 105 carry one extra short, which is read and discarded so
				// the next record starts at the right place.
				if (listType == 105) {
					response.readShort();
				}

				goodsLst.add(g.toMap());
			}
			// The first page replaces the rows; later pages are appended.
			if (quoteListPkg.getStartPage() == 0)
				mGoodsListWrapper.updateData(goodsLst);
			else
				mGoodsListWrapper.appendData(goodsLst);
			mGoodsListWrapper.notifyDataSetChanged();
			
			//分页  
			mMoreHelper.showMore(total > mGoodsListWrapper.getDataCount());
			mMoreHelper.setLoadMoreHint(total,mGoodsListWrapper.getDataCount());
		}
	}
	
	@Override
	public void onChangeTheme(int theme){

		if (mGoodsListWrapper != null) {
			mGoodsListWrapper.notifyDataSetChanged();
		}
	}
}
