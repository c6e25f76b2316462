/*
 * Shows either the user's watchlist or the holdings imported from a trading account as a sortable
 * quote list, with Shanghai and Shenzhen index prices above it. initData and updateOptionals pick
 * the backing store into mOptionalInfo, resolve its saved codes to Goods in mLstGoods, and turn
 * each Goods into a map for the list Wrapper. requestData sends quote packages, and onDataResponse
 * reads the binary reply into those Goods before re-sorting and redrawing. The import methods
 * fetch holdings from the trade server, add them to mOptionalInfo, save them and rebuild the list.
 * The chosen sort column and direction are stored on mOptionalInfo, so initData can restore them.
 * initData uses the sort helper and header views that initPage creates.
 */
package cn.ixrira.page.quote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.AbstractUserInfo;
import cn.ixrira.data.BaseOptionalInfo;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.Goods;
import cn.ixrira.data.GoodsComparator;
import cn.ixrira.data.OldDataInfo;
import cn.ixrira.data.OptionalInfo;
import cn.ixrira.data.PositionManager;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.optional.OptionalOperatePackage;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.pkg.quote.QuoteListPackage;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.SectionRefreshHelper;
import cn.ixrira.page.trade.TradeLoginPage;
import cn.ixrira.page.trade.TradeRegistPage;
import cn.ixrira.utils.DateUtils;
import cn.ixrira.utils.FontUtils;
import cn.ixrira.utils.SortUtils;

import com.android.haitong.R;
import com.gallenia.libs.guide.GuideShowingFactory;
import com.gallenia.libs.guide.GuideShowingSequence;
import com.gallenia.libs.helper.SortHelper;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.utils.MetricsUtils;
import com.gallenia.libs.widget.RefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 自选股及持仓列表页
 */
public class OptionalListPage extends PageImpl {

	/**
	 * 最大一页刷新个数
	 */
	public static final int MAX_REFRESH_COUNT = 50;
	/**
	 * Static, so it is shared by every instance. It is set only after an import response is parsed
	 * without error, and nothing in this class sets it back to false. importPosition checks it so
	 * that the automatic import runs only until one import has succeeded.
	 */
	public static boolean S_HAS_IMPORT_POSITION = false;

	/**
	 * 列表控件
	 */
	private RefreshListView mLvGoodsList = null;
	/**
	 * 列表对应的Wrapper
	 */
	private Wrapper mGoodsListWrapper = null;

	/**
	 * 空页面处理工具的抽象
	 */
	private InfoEmptyHelper mEmptyHelper = null;

	/**
	 * 排序辅助对象
	 */
	private SortHelper mSorthelper = null;
	/**
	 * 当前排序类型
	 */
	private int mRankType = 0;
	/**
	 * 当前排序方式
	 */
	private int mSortType = -1;
	/**
	 * 最新价
	 */
	private TextView mTvPrice = null;
	/**
	 * 涨幅
	 */
	private TextView mTvZf = null;
	/**
	 * 涨跌
	 */
	private TextView mTvZd = null;
	/**
	 * 名称/代码
	 */
	private TextView mTvNameCode = null;

	/**
	 * 列表对应的商品代码列表
	 */
	private List<Goods> mLstGoods = new ArrayList<Goods>();
	/**
	 * 导入按钮
	 */
	private TextView mTvImport = null;
	/**
	 * 提示最后导入的更新控件
	 */
	private TextView mTvImportDate = null;
	/**
	 * 导入区域
	 */
	private LinearLayout mImportArea = null;
	/**
	 * 列表尾部“导入持仓”按钮
	 */
	private TextView mTvImportFooter = null;
	/**
	 * 列表尾部“导入持仓”的View
	 */
	private LinearLayout mImportFooter = null;

	/**
	 * 刷新帮助类
	 */
	private SectionRefreshHelper mRefreshHelper = null;

	/**
	 * 上证、深证指数代码
	 */
	private String[] CODES_INDEX = { "SH000001", "SZ399001" };
	/**
	 * 上证指数价格
	 */
	private TextView mTvSHPrice = null;
	/**
	 * 上证指数涨幅
	 */
	private TextView mTvSHZD = null;
	/**
	 * 深证指数价格
	 */
	private TextView mTvSZPrice = null;
	/**
	 * 深证指数涨幅
	 */
	private TextView mTvSZZD = null;
	
	/**
	 * Import area threshold used by updateImportArea. When nothing has been imported yet, a store
	 * with more than this many codes shows the top import area. A smaller store gets the list
	 * footer button instead.
	 */
	private final int MAX_SHOW_COUNT = 10;
	/**
	 * Every import button sets this before calling doImport. When an OPERATE_SELECT response
	 * arrives without error, onDataResponse clears the flag and runs doImport again.
	 */
	private boolean mIsUploadPosition = false;
	/**
	 * Both import parsers skip holdings rows whose sec_code equals either of these two codes.
	 */
	private final String CODE_SHXGED = "SHXGED";
	private final String CODE_SZXGED = "SZXGED";
	
	/**
	 * Holds either the DataModule OptionalInfo (watchlist mode) or a per-account position info
	 * from PositionManager. Many branches test instanceof OptionalInfo to tell the two modes
	 * apart. It is reassigned in initData and updateOptionals.
	 */
	private BaseOptionalInfo mOptionalInfo = null;
	private LinearLayout mLlZDArea = null;
	private LinearLayout mLlNameArea = null;
	@Override
	protected void initPage() {

		// The four header columns are registered as sort items. The listener maps each one to a
		// rank type for GoodsComparator.
		mSorthelper = new SortHelper();
		mSorthelper.setImageFall(R.drawable.icon_sort_fall);
		mSorthelper.setImageRise(R.drawable.icon_sort_rise);
		mTvPrice = (TextView) findViewById(R.id.header_tv_price);
		mTvZf = (TextView) findViewById(R.id.header_tv_zf);
		mTvZd = (TextView) findViewById(R.id.header_tv_zd);
		mTvNameCode = (TextView) findViewById(R.id.header_tv_name);
		mSorthelper.addSortItem(mTvPrice, 7);
		mSorthelper.addSortItem(mTvZd, 7);
		mSorthelper.addSortItem(mTvZf, 7);
		mSorthelper.addSortItem(mTvNameCode, 7);
		mSorthelper.setItemTextColor(this.getContext().getResources().getColor(R.color.txt_gray));
		mSorthelper.setItemSelectedTextColor(this.getContext().getResources().getColor(R.color.txt_gray));

		mSorthelper.addSortItem(mTvPrice, 7);
		mSorthelper.addSortItem(mTvZd, 7);
		mSorthelper.addSortItem(mTvZf, 7);

		mSorthelper.setItemTextColor(this.getContext().getResources().getColor(R.color.txt_gray));
		mSorthelper.setItemSelectedTextColor(this.getContext().getResources().getColor(R.color.txt_gray));
		mSorthelper.setOnSortListener(new SortHelper.OnSortListener() {

			@Override
			public void onSort(TextView tv, int sortType) {
				// Translates the helper's sort state into the stored form: 4 becomes -1 (saved
				// order), 2 becomes 0, and any other value becomes 1. initData applies the reverse
				// mapping when it restores the state.
				if (sortType == 4) {
					mSortType = -1;
				}
				else if (sortType == 2) {
					mSortType = 0;
				}
				else {
					mSortType = 1;
				}
				// Each header picks a rank type: price 4, change 39, change rate 1, name 40. A
				// header outside these four leaves mRankType unchanged.
				if (tv == mTvPrice) {
					mRankType = 4;
				}
				else if (tv == mTvZd) {
					mRankType = 39;
				}
				else if (tv == mTvZf) {
					mRankType = 1;
				}
				else if (tv == mTvNameCode) {
					mRankType = 40;
				}
				
				// The choice is saved before sorting, so updateOptionals and initData can restore
				// it later.
				mOptionalInfo.setLastRankType(mRankType);
				mOptionalInfo.setLastSortType(mSortType);
				saveOptional();
				doSort();
			}
		});
		
		// The empty view carries its own import button. It behaves like the header and footer
		// buttons and sets the upload flag before doImport.
		View mEmptyView = findViewById(R.id.load_flipper);
		TextView tvImport = (TextView)mEmptyView.findViewById(R.id.optionallist_tv_importfooter);
		tvImport.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mIsUploadPosition = true;
				doImport();
			}
		});
		mEmptyHelper = new InfoEmptyHelper(mEmptyView);
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				requestData();
			}
		});

		mLvGoodsList = (RefreshListView) findViewById(R.id.optionallist_lv_goodslist);
		mLvGoodsList.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				requestData();
			}

			@Override
			public void beforeRefresh() {
				// The count shown is mLstGoods.size(), so codes that the goods manager could not
				// resolve are not counted.
				mLvGoodsList.updateRefreshDate("更新时间:" + getCurrRefreshTime() + "(共" + mLstGoods.size()
						+ "支自选)");
			}

			@Override
			public void afterRefresh() {

			}
		});
		mLvGoodsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				// Clicks on header rows or on the footer are ignored. With one header and five
				// data rows, indexes 1 to 5 are handled, while 0 and 6 return early.
				if (index < mLvGoodsList.getHeaderViewsCount()
						|| (index >= mGoodsListWrapper.getDataCount() + mLvGoodsList.getHeaderViewsCount())) {
					return;
				}
				// Every code is passed in the current display order. The clicked row is converted
				// to a data index, so list index 3 with one header gives 2.
				ArrayList<String> codes = new ArrayList<String>();
				for (int i = 0; i < mLstGoods.size(); i++) {
					codes.add(mLstGoods.get(i).getGoodsCode());
				}
				
				int newIndex = index - mLvGoodsList.getHeaderViewsCount();
				gotoQuote(codes, newIndex);
				
			}
		});
		// Styles each row from the map built by Goods.toMap. is_margin, is_hk, zdVal and has_mines
		// must be present with Boolean or Double values, because unboxing a missing key throws
		// NullPointerException. Widths and padding come from mNameCodeWidth and mPaddings, which
		// onPageResume sets.
		mGoodsListWrapper = new Wrapper(mLvGoodsList.getAdapter()) {

			@Override
			public View getView(int position, Map<String, Object> map, int layoutId, View view) {
				View v = super.getView(position, map, layoutId, view);
				if (Build.VERSION.SDK_INT >= 14) {
					view.setBackgroundResource(SecurityHome.mItemSelector);
				}
				LinearLayout llLayout = (LinearLayout)v.findViewById(R.id.item_ll_namecode);
				TextView tvGoodsName = (TextView)v.findViewWithTag("goodsname");
				tvGoodsName.setTextColor(mTextColor);
				tvGoodsName.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE);
				
				TextView tvGoodsType = (TextView) v.findViewById(R.id.item_tv_goodstype);
				boolean isMargin = (Boolean) map.get("is_margin");
				boolean isHK = (Boolean) map.get("is_hk");
				// If a row has both flags, the margin flag wins over HK.
				if (isMargin) {
					tvGoodsType.setText("融");
					tvGoodsType.setBackgroundResource(R.drawable.shape_bg_flag_margin);
					tvGoodsType.setVisibility(View.VISIBLE);
					tvGoodsType.setTextSize(FontUtils.SIZE_FLAG_MARGIN);
				}
				else if (isHK) {
					tvGoodsType.setText("HK");
					tvGoodsType.setBackgroundResource(R.drawable.shape_bg_flag_hk);
					tvGoodsType.setVisibility(View.VISIBLE);
					tvGoodsType.setTextSize(FontUtils.SIZE_FLAG_HK);
				}
				else {
					// INVISIBLE rather than GONE keeps the flag's space, so names stay aligned
					// across rows.
					tvGoodsType.setVisibility(View.INVISIBLE);
					tvGoodsType.setTextSize(FontUtils.SIZE_FLAG_MARGIN);
				}
				LinearLayout llZFArea = (LinearLayout)v.findViewById(R.id.item_ll_zfarea);
				llZFArea.setPadding(mPaddings, 0, mPaddings, 0);
				
				TextView tvZF = (TextView) v.findViewById(R.id.item_tv_zf);
				tvZF.setText((String) map.get("zf"));
				tvZF.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
				
				// The background follows the sign of zdVal: above zero uses the rise colour, below
				// zero the fall colour, and exactly zero the equal colour.
				double zdVal = (Double) map.get("zdVal");
				if (zdVal > 0d) {
					tvZF.setBackgroundColor(FontUtils.COLOR_BG_RISE);
				}
				else if (zdVal < 0d) {
					tvZF.setBackgroundColor(FontUtils.COLOR_BG_FALL);
				}else{
					tvZF.setBackgroundColor(FontUtils.COLOR_BG_EQUAL);
				}
				boolean hasMines = (boolean) map.get("has_mines");
				ImageView ivMineFlag = (ImageView) v.findViewById(R.id.item_tv_mineflag);
				ivMineFlag.setVisibility(hasMines ? View.VISIBLE : View.INVISIBLE);
				TextView tvZd = (TextView)v.findViewById(R.id.item_tv_zd);
				LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) llLayout.getLayoutParams();
				// Style 1 hides the change column in each row. onPageResume hides the header's
				// change area for the same setting.
				if(DataModule.G_OPTIONALSET_RANKSTYLE == 1){
					tvZd.setVisibility(View.GONE);
				}else{
					tvZd.setVisibility(View.VISIBLE);
				}
				params.width = mNameCodeWidth;
				llLayout.setLayoutParams(params);
				tvZd.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
				
				TextView tvPrice = (TextView)v.findViewById(R.id.item_tv_price);
				tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
				return v;
			}
		};

		mTvImportDate = (TextView) findViewById(R.id.optionallist_tv_importdate);
		mImportArea = (LinearLayout) findViewById(R.id.optionallist_ll_importarea);
		mTvImport = (TextView) findViewById(R.id.optionallist_tv_import);
		mTvImport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mIsUploadPosition = true;
				doImport();
			}
		});
		// Stops the rank task while a section refresh is running. It restarts the task only when
		// the list has rows, and onRankRefresh then re-requests the data.
		mRefreshHelper = new SectionRefreshHelper(mLvGoodsList);
		mRefreshHelper.setOnSectionRefreshListener(new SectionRefreshHelper.OnSectionRefreshListener() {

			@Override
			public void onSectionStart() {
				cancelRankTask();
			}

			@Override
			public void onSectionDone(int startIndex, int endIndex) {
				if (mGoodsListWrapper.getDataCount() > 0) {
					startRankTask();
				}
			}
		});
		mTvSHPrice = (TextView) findViewById(R.id.optionallist_tv_sh_price);
		mTvSHZD = (TextView) findViewById(R.id.optionallist_tv_sh_zd);
		mTvSZPrice = (TextView) findViewById(R.id.optionallist_tv_sz_price);
		mTvSZZD = (TextView) findViewById(R.id.optionallist_tv_sz_zd);
		mLlZDArea = (LinearLayout)findViewById(R.id.header_ll_zdarea);
		mLlNameArea = (LinearLayout)findViewById(R.id.header_ll_namearea);
	}

	@Override
	protected void initData() {
		// 排序
		OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
		// Last optional type 1 selects the position info of the watchlist's stored account. Any
		// other value uses the watchlist itself, the same choice updateOptionals makes.
		if (optionalInfo.getLastOptionalType() == 1) {
			String account = optionalInfo.getAccount();
			mOptionalInfo = PositionManager.getInstance().getPositionInfo(account);
		}else {
			mOptionalInfo = DataModule.getInstance().getOptionalInfo();
		}
		
		mSortType = mOptionalInfo.getLastSortType();
		mRankType = mOptionalInfo.getLastRankType();
		// Helper sort state 4 is the default for any saved value other than 0 or 1. For example, a
		// saved mSortType of 0 becomes helper state 2, and onSort maps 2 back to 0. A saved rank
		// type outside the four header values sets no default column.
		int sortType = 4;
		if (mSortType == 1) {
			sortType = 1;
		}
		else if (mSortType == 0) {
			sortType = 2;
		}
		if (mRankType == 4) {
			mSorthelper.setDefaultSort(mTvPrice, sortType);
		}
		else if (mRankType == 39) {
			mSorthelper.setDefaultSort(mTvZd, sortType);
		}
		else if (mRankType == 1) {
			mSorthelper.setDefaultSort(mTvZf, sortType);
		}
		else if (mRankType == 40) {
			mSorthelper.setDefaultSort(mTvNameCode, sortType);
		}
		
	}

	/**
	 * When unsorted, the list is rebuilt from the saved code order. Like updateOptionals, this
	 * path leaves out unknown codes.
	 */
	private void doSort() {
		if (mSortType == -1) {
			// 普通顺序
			mLstGoods.clear();
			// Sorting in place loses the saved order, so the unsorted view is rebuilt from the
			// stored code list.
			List<String> lstGoodsCode = mOptionalInfo.getGoodsCodeList();
			for (int i = 0; i < lstGoodsCode.size(); i++) {
				String code = lstGoodsCode.get(i);
				Goods g = getGoodsManager().getGoods(code);
				if (g != null) {
					mLstGoods.add(g);
				}
			}
		}
		else {
			SortUtils.sort(mLstGoods, new GoodsComparator(mRankType, mSortType));
		}
		// A fresh list of maps is handed to the Wrapper after every reorder.
		List<Map<String, Object>> lst = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < mLstGoods.size(); i++) {
			lst.add(mLstGoods.get(i).toMap());
		}
		mGoodsListWrapper.updateData(lst);
		mGoodsListWrapper.notifyDataSetChanged();
	}
	/**
	 * Raw defaults until onPageResume replaces both with pixel values converted from dp.
	 */
	private int mPaddings = 3;
	private int mNameCodeWidth = 90;
	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Rank style 1 widens the name column to 128dp, hides the change area and pads the rate
		// cell by 8dp. Other styles use 90dp and 3dp.
		if(mLlNameArea != null && mLlZDArea != null ){
			LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) mLlNameArea.getLayoutParams();
			if(DataModule.G_OPTIONALSET_RANKSTYLE == 1){
				mNameCodeWidth = MetricsUtils.dip2px(getContext(),128);
				mLlZDArea.setVisibility(View.GONE);
				mPaddings = MetricsUtils.dip2px(getContext(), 8);
			}else{
				mNameCodeWidth = MetricsUtils.dip2px(getContext(), 90);
				mLlZDArea.setVisibility(View.VISIBLE);
				mPaddings = MetricsUtils.dip2px(getContext(), 3);
			}
			params.width = mNameCodeWidth;
			mLlNameArea.setLayoutParams(params);
		}
		// The list is rebuilt on every resume. In watchlist mode, the local watchlist is uploaded
		// once, and a successful OPERATE_UPDATE response stores the uploaded flag. In position
		// mode, an automatic import is attempted.
		onUpdateOptionals();
		if(mOptionalInfo instanceof OptionalInfo){
			OptionalInfo optionalInfo = (OptionalInfo)mOptionalInfo;
			// 之前未上传自选
			OldDataInfo oldDataInfo = DataModule.getInstance().getOldDataInfo();
			if (!oldDataInfo.hasUploadOptionals()) {
				requestUploadOptionals(optionalInfo.getAccount());
			}
		}else{
			importPosition();
		}
	}
	private void updateImportArea() {
		// The footer is removed first so that it is never added twice.
		if (mImportFooter != null) {
			mLvGoodsList.removeFooterView(mImportFooter);
		}
		// Three cases. If something has been imported, show the area with the import time. If not,
		// and there are more than MAX_SHOW_COUNT codes, show the area with a not-imported label.
		// Otherwise hide the area and append the footer, created once on first use. For example,
		// 12 unimported codes show the area, while 5 add the footer.
		if (mOptionalInfo.hasImport()) {
			mImportArea.setVisibility(View.VISIBLE);
			mTvImportDate.setText(mOptionalInfo.getLastImportDate());
		}
		else {
			if ((mOptionalInfo.getGoodsCount() > MAX_SHOW_COUNT)) {
				mImportArea.setVisibility(View.VISIBLE);
				mTvImportDate.setText("尚未导入");
			}else {
				mImportArea.setVisibility(View.GONE);
				if (mImportFooter == null) {
					mImportFooter = (LinearLayout) View.inflate(getContext(),
							R.layout.layout_optionallist_importfooter, null);
					mTvImportFooter = (TextView)mImportFooter.findViewById(R.id.optionallist_tv_importfooter);
					mTvImportFooter.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							mIsUploadPosition = true;
							doImport();
						}
					});
				}
				
				mLvGoodsList.addFooterView(mImportFooter);
			}
		}
	}

	@Override
	public void onUpdateOptionals() {
		// The order matters: updateImportArea reads the goods count after updateOptionals has
		// reloaded the store, and the rank task starts last.
		updateOptionals();
		updateImportArea();
		startRankTask();
	}

	/**
	 * 导入：优先绑定的交易登录，无交易显示登录页；已绑定，若信用已登录，则提示选择导入的帐号，若无信用，则根据交易的登录状态直接导入
	 */
	private void doImport() {
		UserInfo userInfo = UserInfo.getInstance();
		if (mOptionalInfo instanceof OptionalInfo) {
			// 自选
			if (userInfo.isRegisted()) {
				// 已注册，检测信用和交易是否都登录
				if (userInfo.isLogined(1) && userInfo.isLogined(2))
				{
					// 都已登录
					try {
						// The account choice is shown only while the page is visible. Any
						// exception while building or showing it is caught, and no dialog appears.
						if(getUserVisibleHint()){
							AbstractUserInfo tradeUserInfo = DataModule.getInstance().getUserInfo().getUser(1);
							AbstractUserInfo marginUserInfo = DataModule.getInstance().getUserInfo().getUser(2);
							String[] accounts = new String[] { tradeUserInfo.getMainFundAccount() + "(普通账号)",
									marginUserInfo.getMainFundAccount() + "(融资融券)" };
							AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
							builder.setTitle("请选择账号");
							builder.setItems(accounts, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface arg0, int index) {
									// Index 0 is the trade account and 1 is the margin account,
									// matching the order of the accounts array.
									if (index == 0) {
										importTradePosition();
									}
									else if (index == 1) {
										importMarginPosition();
									}
								}
							});
							AlertDialog dlg = builder.create();
							dlg.show();
						}
					}catch(Exception ex){}
				}
				else if (userInfo.isLogined(1)) {
					importTradePosition();
				}
				else if (userInfo.isLogined(2)) {
					importMarginPosition();
				}
				else {
					// 都未登录，先登录普通帐号
					PageIntent loginIntent = new PageIntent(this, TradeLoginPage.class);
					Bundle bundle = new Bundle();
					bundle.putInt("key_logintype", 1);
					bundle.putString("key_funcid", "0");
					loginIntent.setArguments(bundle);
					loginIntent.setFlags(3);
					loginIntent.setSupportAnimation(false);
					startPageForResult(R.id.ixrira_frame, loginIntent, 1000);
				}
			}
			else {
				// 未注册，跳转注册页
				PageIntent registIntent = new PageIntent(this, TradeRegistPage.class);
				registIntent.setFlags(3);
				Bundle bundle = new Bundle();
				bundle.putString("key_funcid", "0");
				registIntent.setArguments(bundle);
				registIntent.setSupportAnimation(false);
				startPage(R.id.ixrira_frame, registIntent);
			}
		}else {
			// 持仓
			if (userInfo.isRegisted()) {
				// Position mode uses the watchlist's stored login type. Type 0 opens login without
				// a type, while 1 or 2 imports if that account is logged in and otherwise opens
				// login for that type. Any other value does nothing.
				OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
				int lastLoginType = optionalInfo.getLoginType();
				if (lastLoginType == 0) {
					PageIntent loginIntent = new PageIntent(this, TradeLoginPage.class);
					Bundle bundle = new Bundle();
					bundle.putString("key_funcid", "0");
					loginIntent.setArguments(bundle);
					loginIntent.setFlags(3);
					loginIntent.setSupportAnimation(false);
					startPageForResult(R.id.ixrira_frame, loginIntent, 1000);
				}else if (lastLoginType == 1) {
					if(userInfo.isLogined(lastLoginType)){
						importTradePosition();
					}else{
						// 都未登录，先登录普通账号
						PageIntent loginIntent = new PageIntent(this, TradeLoginPage.class);
						Bundle bundle = new Bundle();
						bundle.putInt("key_logintype", 1);
						bundle.putString("key_funcid", "0");
						loginIntent.setArguments(bundle);
						loginIntent.setFlags(3);
						loginIntent.setSupportAnimation(false);
						startPageForResult(R.id.ixrira_frame, loginIntent, 1000);
					}
				}else if (lastLoginType == 2) {
					
					if(userInfo.isLogined(lastLoginType)){
						importMarginPosition();
					}else{
						// 都未登录，先登录信用账号
						PageIntent loginIntent = new PageIntent(this, TradeLoginPage.class);
						Bundle bundle = new Bundle();
						bundle.putInt("key_logintype", 2);
						bundle.putString("key_funcid", "0");
						loginIntent.setArguments(bundle);
						loginIntent.setFlags(3);
						loginIntent.setSupportAnimation(false);
						startPageForResult(R.id.ixrira_frame, loginIntent, 1000);
					}
				}
			}
			else {
				// 未注册，跳转注册页
				PageIntent registIntent = new PageIntent(this, TradeRegistPage.class);
				registIntent.setFlags(3);
				Bundle bundle = new Bundle();
				bundle.putString("key_funcid", "0");
				registIntent.setArguments(bundle);
				registIntent.setSupportAnimation(false);
				startPage(R.id.ixrira_frame, registIntent);
			}
		}
		
	}

	@Override
	public void requestData() {
		// 请求列表行情
		if (mGoodsListWrapper.getDataCount() > 0) {
			requestOptionalQuote(mLvGoodsList.getFirstVisiblePosition() - 1, mLvGoodsList.getLastVisiblePosition());
		}
		// 请求大盘
		requestIndexQuote();
	}

	@Override
	protected void onRankRefresh() {
		requestData();
	}

	/**
	 * 更新自选列表
	 */
	private void updateOptionals() {
		// Picks the store the same way initData does, then resolves each saved code. Codes the
		// goods manager cannot find are left out of the list.
		OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
		if (optionalInfo.getLastOptionalType() == 1) {
			String account = optionalInfo.getAccount();
			mOptionalInfo = PositionManager.getInstance().getPositionInfo(account);
		}else {
			mOptionalInfo = DataModule.getInstance().getOptionalInfo();
		}
		
		mLstGoods.clear();
		List<String> lstGoodsCode = mOptionalInfo.getGoodsCodeList();
		for (int i = 0; i < lstGoodsCode.size(); i++) {
			String code = lstGoodsCode.get(i);
			Goods g = getGoodsManager().getGoods(code);
			if (g != null) {
				// Names are synchronised both ways: a Goods without a name takes the saved one,
				// and a named Goods updates the saved name.
				if (!g.hasGoodsName()) {
					// 使用自选中保存的名称
					String name = mOptionalInfo.getGoodsName(code);
					g.setGoodsName(name);
				}
				else {
					// 更新模型数据
					mOptionalInfo.setGoodsName(code, g.getGoodsName());
				}
				mLstGoods.add(g);
			}
		}
		{
			// The check uses the saved code count, not the resolved list. With 60 codes, sorting
			// resets to -1 and 0 and the sort headers are disabled, and quote requests cover only
			// the visible rows. The store is saved on every call.
			if (mOptionalInfo.getGoodsCount() > MAX_REFRESH_COUNT) {
				mSortType = -1;
				mRankType = 0;
				mOptionalInfo.setLastRankType(mRankType);
				mOptionalInfo.setLastSortType(mSortType);
				mSorthelper.resetSortItems();
				mSorthelper.setSortEnabled(false);
			}
			else {
				mSorthelper.setSortEnabled(true);
			}
			saveOptional();
		}
		if(mSortType != -1){
			SortUtils.sort(mLstGoods, new GoodsComparator(mRankType, mSortType));
		}
		List<Map<String, Object>> lst = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < mLstGoods.size(); i++) {
			lst.add(mLstGoods.get(i).toMap());
		}
		mGoodsListWrapper.updateData(lst);
		mGoodsListWrapper.notifyDataSetChanged();

		// No quote request is sent for an empty list, so the empty helper is told the request
		// succeeded here.
		if (lst.size() == 0) {
			mEmptyHelper.requestSuccess();
		}
	}

	/**
	 * 请求自选股列表对应的行情
	 */
	protected void requestOptionalQuote(int startPos, int endPos) {
		// Guards against the minus-one offset from requestData when the first visible position is
		// 0.
		if (startPos < 0) {
			startPos = 0;
		}
		QuoteListPackage pkg = new QuoteListPackage(new QuoteFrameHead((short) 0));
		pkg.setListType(107);
		int size = mLstGoods.size();
		String[] codes;
		// Above MAX_REFRESH_COUNT only the visible range is requested: startPos 10 and endPos 20
		// gives an array of 11 slots. The loop also stops at the last row. At or below the limit
		// every code is sent.
		if (size > MAX_REFRESH_COUNT) {
			// 取part对应的codes
			int count = 0;
			codes = new String[endPos - startPos + 1];
			for (int i = startPos; i <= endPos && i <= size - 1; i++) {
				codes[count] = mLstGoods.get(i).getGoodsCode();
				count++;
			}
		}
		else {
			codes = new String[size];
			for (int i = 0; i < size; i++) {
				codes[i] = mLstGoods.get(i).getGoodsCode();
			}
		}

		pkg.setGoodsCodes(codes);
		pkg.setBitFlag(41471);
		// The empty helper is passed so it can follow this request. The index request below passes
		// null.
		requestQuote(pkg, mEmptyHelper, 100);
	}
	
	/**
	 * 请求大盘指数数据
	 */
	private void requestIndexQuote() {
		QuoteListPackage pkg = new QuoteListPackage(new QuoteFrameHead((short) 0));
		// Both index codes go in one package with quote list index -1.
		pkg.setGoodsCodes(CODES_INDEX);
		pkg.setListType(107);
		pkg.setQuoteListIndex(-1);
		requestQuote(pkg, null);
	}

	@Override
	protected void onDataFinish(DataPackageImpl pkg) {
		// Ends the pull-to-refresh. The parent is cast to QuotePage, so this page must be hosted
		// inside one.
		mLvGoodsList.onRefreshFinished();
		((QuotePage)getParent()).onRefreshFinish();
	}

	@Override
	protected void onDataStart(DataPackageImpl pkg) {
		((QuotePage)getParent()).onRefreshStart();
	}

	@Override
	protected void onDataResponse(DataPackageImpl pkg) {
		// The reply is read strictly in sequence: four shorts (list type, field flag, one unused,
		// record count), then each record. A record has fixed fields, then optional fields in bit
		// order 0 to 8, 13 and 15. Reading any field out of order shifts every later record.
		super.onDataResponse(pkg);
		if (pkg instanceof QuoteListPackage) {
			// 行情更新
			QuoteListPackage quoteListPkg = (QuoteListPackage) pkg;
			byte[] data = quoteListPkg.getResponseData(2955);
			if (data != null) {
				try {
					StructResponse response = new StructResponse(data);
					int listType = response.readShort();
					// flag 表示更新的字段，从bit0开始
					int flag = response.readShort();
					response.readShort();
					int count = response.readShort();
					for (int i = 0; i < count; i++) {
						String goodsCode = response.readString();
						Goods g = getGoodsManager().getGoods(goodsCode);
						String goodsName = response.readString();
						g.setGoodsName(goodsName);
						g.mPriceDecimLen = response.readByte();
						// 商品类型
						g.mGoodsType = response.readByte();
						// 昨收价格
						g.mLastPrice = response.readInt();
						// 今开
						g.mOpen = response.readInt();
						// 最新
						g.mCurrPrice = response.readInt();
						// 最高
						g.mHigh = response.readInt();
						// 最低
						g.mLow = response.readInt();
						// 成交额
						g.mAmount = response.readInt();
						// List type 105 carries one extra short after the amount, and it is read
						// and discarded.
						if (listType == 105) {
							response.readShort();
						}
						// 成交量单位
						if (((flag >>> 0) & 0x01) != 0) {
							g.mVolUnit = response.readShort();
							// 成交量
							g.mVolume = response.readInt();
						}
						if (((flag >>> 1) & 0x01) != 0) {
							g.mNP = response.readInt();
						}
						// 现量
						if (((flag >>> 2) & 0x01) != 0) {
							g.mCurrVolume = response.readInt();
						}
						// 量比
						if (((flag >>> 3) & 0x01) != 0) {
							g.mLB = response.readShort();
						}
						// 换手率
						if (((flag >>> 4) & 0x01) != 0) {
							g.mHSL = response.readShort();
						}
						// 涨速
						if (((flag >>> 5) & 0x01) != 0) {
							g.mZhangSu = response.readShortWithSign();
						}
						// 委比
						if (((flag >>> 6) & 0x01) != 0) {
							g.mWB = response.readShortWithSign();
						}
						// 地雷
						if (((flag >>> 7) & 0x01) != 0) {
							g.mMineNum = response.readByte();
						}
						// 市盈率，市净率
						if (((flag >>> 8) & 0x01) != 0) {
							g.mSYL = response.readIntWithSign();
							g.mSJL = response.readIntWithSign();
						}
						// 昨日持仓，昨结算，今持仓，今结算
						if (((flag >>> 13) & 0x01) != 0) {
							g.mLastCC = response.readInt();
							g.mLastClosePrice = response.readInt();
							g.mCC = response.readInt();
							g.mClosePrice = response.readInt();
						}
						if (((flag >>> 15) & 0x01) != 0) {
							int b = response.readByte();
							g.mMarginFlag = b;
						}
						// Derived from the two holding fields. For example, mCC 1200 and mLastCC
						// 1000 give 200. Without bit 13, the values from an earlier response are
						// used.
						g.mZC = g.mCC - g.mLastCC;
					}
					// Re-sorting happens only at or below MAX_REFRESH_COUNT, matching
					// updateOptionals, which disables sorting above it.
					if (mLstGoods.size() <= MAX_REFRESH_COUNT) {
						if(mSortType != -1){
							SortUtils.sort(mLstGoods, new GoodsComparator(mRankType, mSortType));
						}
					}

					List<Map<String, Object>> lst = new ArrayList<Map<String, Object>>();
					for (int i = 0; i < mLstGoods.size(); i++) {
						lst.add(mLstGoods.get(i).toMap());
					}
					mGoodsListWrapper.updateData(lst);
					mGoodsListWrapper.notifyDataSetChanged();
					// Both the list and index requests arrive as QuoteListPackage, so the index
					// header is redrawn after either one.
					updateIndexQuote();

				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}else if(pkg instanceof OptionalOperatePackage){
			OptionalOperatePackage p = (OptionalOperatePackage)pkg;
			String flag = p.getOperateType();
			// A select reply without error replays the import that was waiting for it, and only
			// once, because the flag is cleared first.
			if (OptionalOperatePackage.OPERATE_SELECT.equals(flag)) {
				if (!p.isError() && mIsUploadPosition) {
						mIsUploadPosition =false;
						doImport();
				}
			}else if (OptionalOperatePackage.OPERATE_UPDATE.equals(flag)) {
				//上传自选成功
				if(!p.isError()){
					OldDataInfo oldDataInfo = DataModule.getInstance().getOldDataInfo();
					oldDataInfo.setUploadOptionals(true);
					oldDataInfo.save(getContext());
				}
			}
		}
	}

	private void updateIndexQuote() {
		// Reads the two index Goods from the goods manager, which the quote parser fills in.
		Goods g = getGoodsManager().getGoods(CODES_INDEX[0]);
		mTvSHPrice.setText(g.getCurrPrice());
		mTvSHPrice.setTextColor(g.getCurrPriceColor());
		mTvSHZD.setText(g.getZF());
		mTvSHZD.setTextColor(g.getZFColor());
		g = getGoodsManager().getGoods(CODES_INDEX[1]);
		mTvSZPrice.setText(g.getCurrPrice());
		mTvSZPrice.setTextColor(g.getCurrPriceColor());
		mTvSZZD.setText(g.getZF());
		mTvSZZD.setTextColor(g.getZFColor());
	}

	/**
	 * 发送导入持仓请求，信用账户
	 */
	private void importMarginPosition() {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		// The reply is checked in two stages, the response code and then the result code. A
		// non-zero value shows its message and stops. Market code "0" adds an SH prefix and "1" an
		// SZ prefix, so "123456" in market 0 becomes "SH123456". Other markets are skipped.
		tradeManager.sendData((byte) 9, (short) 3605, new IPackageProxy() {

			@Override
			public void onSend(TradeDataHelper helper) {
				helper.setStartPosition(0);
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				super.onReceive(helper);
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if (responseCode != 0) {
					showTip(responseMsg);
					return;
				}
				int resultCode = helper.getResultCode();
				final String resultMsg = helper.getResultMsg();
				if (resultCode != 0) {
					showTip(resultMsg);
					return;
				}

				// 解析持仓
				int rowCount = helper.getRowCount();
				int count = 0;
				for (int i = 0; i < rowCount; i++) {
					String marketCode = helper.get(i, "market_code", "");
					String secCode = helper.get(i, "sec_code", "");
					String secName = helper.get(i, "sec_name", "");
					if(CODE_SHXGED.equals(secCode) || CODE_SZXGED.equals(secCode)){
						continue;
					}
					if ("0".equals(marketCode)) {
						// Only codes that addGoods accepts are counted.
						if (mOptionalInfo.addGoods("SH" + secCode, secName)) {
							count++;
						}
					}
					else if ("1".equals(marketCode)) {
						if (mOptionalInfo.addGoods("SZ" + secCode, secName)) {
							count++;
						}
					}
				}
				// The store is marked imported and stamped with the current time, even when no new
				// code was added.
				mOptionalInfo.setHasImport(true);
				Date d = Calendar.getInstance().getTime();
				mOptionalInfo.setLastImportDate(DateUtils.formatFullTime(d));
				// With nothing new, the store is saved and the import area refreshed. Otherwise
				// the footer goes, the area shows the time, and onUpdateOptionals rebuilds and
				// saves through updateOptionals.
				if (count == 0) {
					saveOptional();
					updateImportArea();
				}
				else {
					mLvGoodsList.removeFooterView(mImportFooter);
					// 提示导入的时间
					mImportArea.setVisibility(View.VISIBLE);
					mTvImportDate.setText(mOptionalInfo.getLastImportDate());
					onUpdateOptionals();
				}
				S_HAS_IMPORT_POSITION = true;
			}

			@Override
			public void onRequestStart() {
				super.onRequestStart();
				showProgress();
			}

			@Override
			public void onRequestFinish() {
				super.onRequestFinish();
				dismissProgress();
			}
		});
	}

	/**
	 * 发送导入持仓请求，普通账户
	 */
	private void importTradePosition() {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		// Uses the same parsing and result handling as importMarginPosition, with a different
		// sendData overload and function code. Changes to either should be made in both.
		tradeManager.sendData((short) 3203, new IPackageProxy() {

			@Override
			public void onSend(TradeDataHelper helper) {
				helper.setStartPosition(0);
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				super.onReceive(helper);
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if (responseCode != 0) {
					showTip(responseMsg);
					return;
				}
				int resultCode = helper.getResultCode();
				final String resultMsg = helper.getResultMsg();
				if (resultCode != 0) {
					showTip(resultMsg);
					return;
				}

				// 解析持仓
				int rowCount = helper.getRowCount();
				int count = 0;
				for (int i = 0; i < rowCount; i++) {
					String marketCode = helper.get(i, "market_code", "");
					String secCode = helper.get(i, "sec_code", "");
					String secName = helper.get(i, "sec_name", "");
					if(CODE_SHXGED.equals(secCode) || CODE_SZXGED.equals(secCode)){
						continue;
					}
					if ("0".equals(marketCode)) {
						if (mOptionalInfo.addGoods("SH" + secCode, secName)) {
							count++;
						}
					}
					else if ("1".equals(marketCode)) {
						if (mOptionalInfo.addGoods("SZ" + secCode, secName)) {
							count++;
						}
					}
				}
				mOptionalInfo.setHasImport(true);
				Date d = Calendar.getInstance().getTime();
				mOptionalInfo.setLastImportDate(DateUtils.formatFullTime(d));
				if (count == 0) {
					saveOptional();
					updateImportArea();
				}
				else {
					mLvGoodsList.removeFooterView(mImportFooter);
					// 提示导入的时间
					mImportArea.setVisibility(View.VISIBLE);
					mTvImportDate.setText(mOptionalInfo.getLastImportDate());
					onUpdateOptionals();
				}
				S_HAS_IMPORT_POSITION = true;
			}

			@Override
			public void onRequestStart() {
				super.onRequestStart();
				showProgress();
			}

			@Override
			public void onRequestFinish() {
				super.onRequestFinish();
				dismissProgress();
			}
		});
	}

	@Override
	public void onChangeTheme(int theme) {
		// Redraws the rows so that getView picks up the new theme colours.
		if (mGoodsListWrapper != null)
			mGoodsListWrapper.notifyDataSetChanged();
	}

	/**
	 * 保存自选数据
	 */
	private void saveOptional() {
		// A watchlist saves itself. A position info is saved through PositionManager.
		if(mOptionalInfo instanceof OptionalInfo){
			OptionalInfo optionalInfo = (OptionalInfo)mOptionalInfo;
			optionalInfo.save(getContext());
		}else{
			PositionManager.getInstance().save(getContext());
		}
	}
	
	public void setType(int type){
		// The type is stored on the watchlist, where 1 selects position mode in updateOptionals.
		// The list is then rebuilt and an automatic import attempted.
		OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
		optionalInfo.setLastOptionalType(type);
		onUpdateOptionals();
		importPosition();
	}
	
	//如果是发起持仓请求，首先校验权限
	private void importPosition(){
		// Runs only in position mode until one import has succeeded. Login type 0 borrows the
		// watchlist's account and login type, copying them in only if that type is logged in. A
		// set type imports directly when logged in. Otherwise nothing is sent.
		if(!(mOptionalInfo instanceof OptionalInfo) && !S_HAS_IMPORT_POSITION){
			UserInfo userInfo = UserInfo.getInstance();
			int loginType = mOptionalInfo.getLoginType();
			if(loginType == 0){
				OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
				int lastLoginType = optionalInfo.getLoginType();
				if(userInfo.isLogined(lastLoginType)){
					mOptionalInfo.setAccount(optionalInfo.getAccount());
					mOptionalInfo.setLoginType(lastLoginType);
					if (lastLoginType == 1) {
						importTradePosition();
					}else if(lastLoginType == 2){
						importMarginPosition();
					}
				}
				
			}else{
				//如果登陆了则直接发起请求。
				if(userInfo.isLogined(loginType))
				{
					if (loginType == 1) {
						importTradePosition();
					}else if(loginType == 2){
						importMarginPosition();
					}
				}
			}
		}
	}

	/**
	 * 显示自选引导界面
	 * 
	 * @param view
	 *            定位View
	 */
	public void showLearn(View view) {
		// The shown flag is stored before the guide starts, so it appears only once even if it is
		// interrupted. It has three steps: the given view, the change rate header, then the list.
		if (!getDBHelper().getBoolean("LEARN_OPTIONALLIST", false)) {
			getDBHelper().setBoolean("LEARN_OPTIONALLIST", true);
			GuideShowingSequence s = GuideShowingFactory.getInstance(getContext())
					.createSequence();
			s.addSequenceItem(view, R.layout.layout_learn_editoptional, 3, 0);
			s.addSequenceItem(mTvZf, R.layout.layout_learn_rank, 3, 0);
			s.addSequenceItem(mLvGoodsList, R.layout.layout_learn_refresh, 0, 2);
			s.start();
		}
	}
}
