/*
 * Shows a quote page of several collapsible panels: a grid of three major index quotes and four
 * lists of global indices, commodities, RMB central parity rates and foreign exchange, each tied
 * to a fixed array of goods codes. initPage builds one Wrapper per panel, and initData seeds each
 * with code-only rows so the rows exist before any quote arrives. On refresh, requestData sends a
 * QuoteListPackage only for the panels that overlap the scroll viewport, tagging each with its
 * panel index. onDataResponse parses the reply and uses that index to route the rows back to the
 * matching Wrapper. Scrolling cancels the rank task and stopping the scroll starts it again.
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
 * Acts as the item click listener for all five panels, so a tap in any of them goes through
 * onItemClick.
 */
public class GlobalListPage extends PageImpl implements android.widget.AdapterView.OnItemClickListener {

	// 展示数据
	private GridView mGvIndex = null;
	private Wrapper mIndexWrapper = null ;
	/**
	 * Index codes and their display names are paired by position, so both arrays must keep the
	 * same length and order.
	 */
	private String[] mIndexCodes = {"IXDJIA", "IXNDX","IXSPX"};
	private String[] mIndexNames = {"道琼斯", "纳斯达克","标普500"};
	/**
	 * Request id constants; each panel's real request is told apart by its quote list index, not
	 * by these values.
	 */
	private int REQUEST_GLOBAL = 60001;
	private int REQUEST_RMB = 60002;
	private int REQUEST_WH = 60003;
	private int REQUEST_GOODS = 60004;
	// 展示的品种
	private ListView mGvGlobal = null;
	private Wrapper mGlobalWrapper = null ;
	private String[] mGlobalCodes = {"HKHSI", "IXN225","IXKSP2", "IXFTSE", "IXGDAXI","IXFCHI"};
	// 展示的品种
	private ListView mGvGoods = null;
	private Wrapper mGoodsWrapper = null ;
	private String[] mGoodsCodes = {"NXCLY0", "CXGCY0","CXSIY0", "LMCAD3M", "LMZSD3M","LMAHD3M"};
	// 展示的品种
	private ListView mGvWH = null;
	private Wrapper mWHWrapper = null ;
	private String[] mWHCodes = {"FEUDI", "FEEURUSD","FEGBPUSD", "FEUSDJPY"};
	private ListView mGvRmb = null;
	private Wrapper mRmbWrapper = null ;
	private String[] mRmbCodes = {"IBUSDCNYC", "IBHKDCNYC","IBEURCNYC","IBJPYCNYC","IBGBPCNYC"};
	
	// 顺序与 VIEWS 一致(下标 0 为指数)
	private String[][] CODES = {mIndexCodes, mGlobalCodes, mGoodsCodes, mRmbCodes, mWHCodes };
	private int[] IDS_REQUEST = {REQUEST_GLOBAL, REQUEST_GOODS, REQUEST_WH, REQUEST_RMB};
	/**
	 * Header ids in the same order as VIEWS and IDS_NAME, so header i collapses VIEWS[i] and shows
	 * IDS_NAME[i].
	 */
	private int[] IDS_HEADER = {R.id.globallist_header_global, R.id.globallist_header_goods, R.id.globallist_header_rmb,R.id.globallist_header_wh };
	/**
	 * Filled at the end of initPage; VIEWS[i] pairs with CODES[i + 1] because CODES[0] belongs to
	 * the index grid.
	 */
	private ListView[] VIEWS = null;
	private String[] IDS_NAME = { "全球指数", "商品", "人民币中间价", "外汇"};
	private EnhancedScrollView mScrollView = null;
	/**
	 * Caches drawable ids by resource name, so each name is looked up through getIdentifier at
	 * most once.
	 */
	private Map<String, Integer> mMapIcons = new HashMap<String,Integer>();

	@Override
	protected void initPage() {

		// Stopping the rank task while the user scrolls and restarting it when scrolling stops
		// means the visibility check in requestData runs against a settled scroll position.
		mScrollView = (EnhancedScrollView) findViewById(R.id.globallist_scrollview);
		mScrollView.addOnScrollListener(new EnhancedScrollView.OnScrollChangedListener() {
			@Override
			public void onVerticalScrollChanged(int offsetY) {
				cancelRankTask();
			}
			
			@Override
			public void onVerticalScrollStopped() {
				startRankTask();
			}
		});
		// 初始化展示数据GridView
		mGvIndex = (GridView) findViewById(R.id.globallist_gv_index);
		mGvIndex.setOnItemClickListener(this);
		// The index grid colours each name cell by the sign of zdVal: rise above zero, fall below
		// zero, equal at zero. Seeded rows lack zdVal, so their background is left as it is.
		mIndexWrapper = new com.gallenia.libs.tangram.adapter.Wrapper(mGvIndex.getAdapter()) {
			public View getView(int position, Map<String, Object> data, int layoutId, View view) {
				view.setBackgroundResource(SecurityHome.mItemSelector);
				TextView tvGoodsName = (TextView) view.findViewWithTag("goodsname") ;
				tvGoodsName.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE);
				TextView tvPrice = (TextView) view.findViewWithTag("price") ;
				if(data.containsKey("zdVal"))
				{
					double zdval = (Double) data.get("zdVal");
					if (zdval > 0) {
						tvGoodsName.setBackgroundColor(FontUtils.COLOR_BG_RISE);
					}  else if (zdval < 0) {
						tvGoodsName.setBackgroundColor(FontUtils.COLOR_BG_FALL);
					} else {
						tvGoodsName.setBackgroundColor(FontUtils.COLOR_BG_EQUAL);
					}
				}
				return super.getView(position, data, layoutId, view);
			}
		};
		// 初始化全球指数列表
		mGvGlobal = (ListView) findViewById(R.id.globallist_gv_global);
		mGvGlobal.setOnItemClickListener(this);
		// The four list wrappers apply the same styling: selector background, themed name colour
		// and an icon named "icon_" plus the lowercased goods code. For example, HKHSI looks up
		// icon_hkhsi.
		mGlobalWrapper = new com.gallenia.libs.tangram.adapter.Wrapper(mGvGlobal.getAdapter()) {
			public View getView(int position, Map<String, Object> data, int layoutId, View view) {
				// The selector background is applied only on API level 14 and above.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					view.setBackgroundResource(SecurityHome.mItemSelector);
				}
				TextView tvGoodsName = (TextView) view.findViewWithTag("goodsname") ;
				tvGoodsName.setTextColor(mTextColor);
				tvGoodsName.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE);
				ImageView ivIcon = (ImageView) view.findViewById(R.id.item_iv_icon);
				// Every row has a goodscode, either from the seeded rows in initData or from the
				// parsed quote maps, so toLowerCase has a value to work on.
				String goodsCode = (String) data.get("goodscode") ;
				int resId = getIconResource("icon_"+goodsCode.toLowerCase());
				ivIcon.setImageResource(resId);
				TextView tvZF = (TextView) view.findViewWithTag("zf") ;
				// Change and price text are drawn two sp larger than the name.
				tvZF.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
				TextView tvPrice = (TextView) view.findViewWithTag("price") ;
				tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
				return super.getView(position, data, layoutId, view);
			}
		};
		mGvGoods = (ListView) findViewById(R.id.globallist_gv_goods);
		mGvGoods.setOnItemClickListener(this);
		mGoodsWrapper = new com.gallenia.libs.tangram.adapter.Wrapper(mGvGoods.getAdapter()) {
			public View getView(int position, Map<String, Object> data, int layoutId, View view) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					view.setBackgroundResource(SecurityHome.mItemSelector);
				}
				TextView tvGoodsName = (TextView) view.findViewWithTag("goodsname") ;
				tvGoodsName.setTextColor(mTextColor);
				tvGoodsName.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE);
				ImageView ivIcon = (ImageView) view.findViewById(R.id.item_iv_icon);
				String goodsCode = (String) data.get("goodscode") ;
				int resId = getIconResource("icon_"+goodsCode.toLowerCase());
				ivIcon.setImageResource(resId);
				TextView tvZF = (TextView) view.findViewWithTag("zf") ;
				tvZF.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
				TextView tvPrice = (TextView) view.findViewWithTag("price") ;
				tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
				return super.getView(position, data, layoutId, view);
			}
		};
		mGvWH = (ListView) findViewById(R.id.globallist_gv_wh);
		mGvWH.setOnItemClickListener(this);
		mWHWrapper = new com.gallenia.libs.tangram.adapter.Wrapper(mGvWH.getAdapter()) {
			public View getView(int position, Map<String, Object> data, int layoutId, View view) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					view.setBackgroundResource(SecurityHome.mItemSelector);
				}
				TextView tvGoodsName = (TextView) view.findViewWithTag("goodsname") ;
				tvGoodsName.setTextColor(mTextColor);
				tvGoodsName.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE);
				ImageView ivIcon = (ImageView) view.findViewById(R.id.item_iv_icon);
				String goodsCode = (String) data.get("goodscode") ;
				int resId = getIconResource("icon_"+goodsCode.toLowerCase());
				ivIcon.setImageResource(resId);
				TextView tvZF = (TextView) view.findViewWithTag("zf") ;
				tvZF.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
				TextView tvPrice = (TextView) view.findViewWithTag("price") ;
				tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
				return super.getView(position, data, layoutId, view);
			}
		};
		mGvRmb = (ListView) findViewById(R.id.globallist_gv_rmb);
		mGvRmb.setOnItemClickListener(this);
		mRmbWrapper = new com.gallenia.libs.tangram.adapter.Wrapper(mGvRmb.getAdapter()) {
			public View getView(int position, Map<String, Object> data, int layoutId, View view) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					view.setBackgroundResource(SecurityHome.mItemSelector);
				}
				TextView tvGoodsName = (TextView) view.findViewWithTag("goodsname") ;
				tvGoodsName.setTextColor(mTextColor);
				tvGoodsName.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE);
				ImageView ivIcon = (ImageView) view.findViewById(R.id.item_iv_icon);
				String goodsCode = (String) data.get("goodscode") ;
				int resId = getIconResource("icon_"+goodsCode.toLowerCase());
				ivIcon.setImageResource(resId);
				TextView tvZF = (TextView) view.findViewWithTag("zf") ;
				tvZF.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
				TextView tvPrice = (TextView) view.findViewWithTag("price") ;
				tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, DataModule.G_QUOTELIST_TEXTSIZE + 2);
				return super.getView(position, data, layoutId, view);
			}
		};

		// This order must match IDS_HEADER and the offset-by-one layout of CODES; otherwise
		// headers would toggle the wrong list and requests would send the wrong codes.
		VIEWS = new ListView[]{mGvGlobal, mGvGoods, mGvRmb, mGvWH};
		
		for (int i = 0; i < IDS_HEADER.length; i++) {
			View view = findViewById(IDS_HEADER[i]);
			// The loop index is copied into a final local so the anonymous click listener can
			// capture it.
			final int index = i ;
			final TextView tvName = (TextView) view.findViewById(R.id.item_tv_name) ;
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each header click flips its list between VISIBLE and GONE and swaps the
					// arrow: right when collapsed, down when expanded.
					if(VIEWS[index].getVisibility() == View.VISIBLE)
					{
						VIEWS[index].setVisibility(View.GONE);
						tvName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_expand_arrowright, 0, 0, 0);
					}
					else
					{
						VIEWS[index].setVisibility(View.VISIBLE);
						tvName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_expand_arrowdown, 0, 0, 0);
					}
				}
			});
			// Every panel starts expanded, so the arrow starts pointing down, and the header's
			// "more" icon is hidden.
			tvName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_expand_arrowdown, 0, 0, 0);
			ImageView ivMore = (ImageView) view.findViewById(R.id.item_iv_more);
			ivMore.setVisibility(View.GONE);
			tvName.setText(IDS_NAME[i]);
		}
		
	}

	@Override
	protected void initData() {
		
		// 赋值
		List<Map<String,Object>> lstData = new ArrayList();
		for (int i = 0; i < mIndexCodes.length; i++) {
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("goodscode", mIndexCodes[i]);
			map.put("goodsname", mIndexNames[i]);
			lstData.add(map);
		}
		mIndexWrapper.updateData(lstData);
		mIndexWrapper.notifyDataSetChanged();
		
		lstData = new ArrayList();
		for (int i = 0; i < mGlobalCodes.length; i++) {
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("goodscode", mGlobalCodes[i]);
			lstData.add(map);
		}
		mGlobalWrapper.updateData(lstData);
		mGlobalWrapper.notifyDataSetChanged();
		
		lstData = new ArrayList();
		for (int i = 0; i < mGoodsCodes.length; i++) {
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("goodscode", mGoodsCodes[i]);
			lstData.add(map);
		}
		mGoodsWrapper.updateData(lstData);
		mGoodsWrapper.notifyDataSetChanged();
		
		lstData = new ArrayList();
		for (int i = 0; i < mWHCodes.length; i++) {
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("goodscode", mWHCodes[i]);
			lstData.add(map);
		}
		mWHWrapper.updateData(lstData);
		mWHWrapper.notifyDataSetChanged();
		
		lstData = new ArrayList();
		for (int i = 0; i < mRmbCodes.length; i++) {
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("goodscode", mRmbCodes[i]);
			lstData.add(map);
		}
		mRmbWrapper.updateData(lstData);
		mRmbWrapper.notifyDataSetChanged();
		
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Starting the rank task on resume resumes periodic refreshes each time the page becomes
		// active again.
		startRankTask() ;
	}

	// 判断当前控件是否在屏幕内可见
	private boolean isVisiable(View view, float offsetY)
	{
		// Child positions are in scroll-content coordinates, so a view overlaps the viewport when
		// its bottom is below the scroll offset and its top is above offset plus viewport height.
		// With offsetY 300 and height 800, a view spanning 1000–1400 counts as visible, and one
		// spanning 1200–1600 does not.
		return view.getBottom() > offsetY && view.getTop() < mScrollView.getMeasuredHeight() + offsetY;
	}

	@Override
	public void requestData() {
		float offsetY = mScrollView.getScrollY() ;
		if(isVisiable(mGvIndex,offsetY))
		{
			// Panel index 0 is the grid; list VIEWS[i] is requested as index i + 1, so VIEWS[0]
			// (global) sends CODES[1].
			requestQuote(0);
		}
		for (int i = 0; i < VIEWS.length; i++) {
			if(isVisiable(VIEWS[i],offsetY))
			{
				requestQuote(i+1);
			}
		}
	}
	
	@Override
	protected void onRankRefresh() {
		requestData() ;
	}
	
	private void requestQuote(int index)
	{
		// The panel index is stored on the package so the response can be routed back. For
		// example, requestQuote(2) sends mGoodsCodes, and the reply updates mGoodsWrapper.
		QuoteListPackage pkg = new QuoteListPackage(new QuoteFrameHead((short) 0));
		pkg.setBitFlag(4096);
		pkg.setGoodsCodes(CODES[index]);
		pkg.setQuoteListIndex(index);
		requestQuote(pkg,null) ;
	}

	@Override
	protected void onDataStart(DataPackageImpl data) {
		((QuotePage)getParent()).onRefreshStart();
	}
	
	@Override
	protected void onDataFinish(DataPackageImpl data) {
		((QuotePage)getParent()).onRefreshFinish();
	}

	@Override
	protected void onDataResponse(DataPackageImpl data) {
		super.onDataResponse(data);
		
		if (data instanceof QuoteListPackage) {

			QuoteListPackage quoteData = (QuoteListPackage) data;

			// A null payload ends handling without touching any list, so the panel keeps its
			// previous rows.
			byte[] recvBytes = quoteData.getResponseData(2955);
			if (recvBytes == null) {
				return;
			}
			int index = quoteData.getQuoteListIndex() ;

			StructResponse cis = new StructResponse(recvBytes);

			// The three header shorts must be consumed even though they are unused, because
			// reading is sequential and the goods count follows them.
			cis.readShort(); // 通信包状态控制标志:无符号
			cis.readShort(); // 消息ID:无符号
			cis.readShort(); // 当前请求应答码:无符号

			int goodsCount = cis.readShort(); // 当前协议接收到的行情个数

			List<Map<String,Object>> goodsLst = new ArrayList<Map<String,Object>>() ;
			// Each record is read in wire order: two strings, two bytes, then fourteen ints. The
			// first six ints are stored, and the last eight are read only to advance to the next
			// record.
			for (int i = 0; i < goodsCount; i++) {
				String goodsCode = cis.readString(); // 商品编码
				Goods g = getGoodsManager().getGoods(goodsCode) ;
				String goodsName = cis.readString(); // 商品名称
				g.setGoodsName(goodsName);
				g.mPriceDecimLen = cis.readByte(); // 价格小数点位数
				g.mGoodsType = cis.readByte(); // 品种类型
				g.mLastPrice = cis.readInt(); // 昨收价
				g.mOpen = cis.readInt();; // 今开价
				g.mCurrPrice = cis.readInt(); // 现价
				g.mHigh = cis.readInt(); // 最高价
				g.mLow = cis.readInt(); // 最低价
				g.mAmount = cis.readInt(); // 总交易量(成交量)－单位：笔
				cis.readInt(); // 背景颜色(红或绿)
				cis.readInt(); // 购买力(买价)
				cis.readInt(); // 供给力(卖价)
				cis.readInt(); // 外盘,委买
				cis.readInt(); // 内盘,委卖
				cis.readInt(); // 攻守态势
				cis.readInt(); // 现手 － 单位：笔
				cis.readInt(); // 持仓量
				// mZC is derived from the goods' current and previous hold values rather than read
				// from the stream.
				g.mZC = g.mCC - g.mLastCC;
				goodsLst.add(g.toMap()) ;
			}
			
			// Routes the parsed rows by the index stored in requestQuote: 0 grid, 1 global, 2
			// commodities, 3 RMB, 4 foreign exchange.
			if(index == 0)
			{
				mIndexWrapper.updateData(goodsLst) ;
				mIndexWrapper.notifyDataSetChanged() ;
			}
			else if(index == 1)
			{
				mGlobalWrapper.updateData(goodsLst) ;
				mGlobalWrapper.notifyDataSetChanged() ;
			}
			else if(index == 2)
			{
				mGoodsWrapper.updateData(goodsLst) ;
				mGoodsWrapper.notifyDataSetChanged() ;
			}
			else if(index == 3)
			{
				mRmbWrapper.updateData(goodsLst) ;
				mRmbWrapper.notifyDataSetChanged() ;
			}
			else if(index == 4)
			{
				mWHWrapper.updateData(goodsLst) ;
				mWHWrapper.notifyDataSetChanged() ;
			}
			
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// The goods codes of every row in the tapped list are collected, so gotoQuote receives the
		// whole panel plus the tapped position, not just one code.
		CommonAdapter adapter = (CommonAdapter) arg0.getAdapter() ;
		Map<String,Object> data = (Map<String,Object>)adapter.getItem(position) ;
		String selGoodsCode = (String) data.get("goodscode");
		List<Map<String,Object>> lstData = adapter.getData() ;
		
		String[] goods = new String[lstData.size()] ;
		for (int i = 0; i < goods.length; i++) {
			goods[i] = (String) lstData.get(i).get("goodscode") ;
		}
		gotoQuote(goods,position);
	}
	
	public int getIconResource(String resourceName)
	{
		int resourceId = 0 ;
		if(mMapIcons.containsKey(resourceName))
		{
			resourceId = mMapIcons.get(resourceName) ;
		}
		else
		{
			// getIdentifier returns 0 when no drawable has that name, and the 0 is cached too, so
			// a missing icon is not looked up again.
			resourceId = getContext().getResources().getIdentifier(resourceName, "drawable",getContext().getPackageName());
			mMapIcons.put(resourceName, resourceId);
        }
		return resourceId ;
	}
	
	@Override
	public void onChangeTheme(int theme) {
		// Each wrapper is checked for null, which lets a theme change arrive before initPage has
		// built the wrappers; otherwise it only redraws the existing rows so getView applies the
		// new colours.
		if(mIndexWrapper != null)
			mIndexWrapper.notifyDataSetChanged() ;
		if(mGlobalWrapper != null)
			mGlobalWrapper.notifyDataSetChanged() ;
		if(mGoodsWrapper != null)
			mGoodsWrapper.notifyDataSetChanged() ;
		if(mWHWrapper != null)
			mWHWrapper.notifyDataSetChanged() ;
		if(mRmbWrapper != null)
			mRmbWrapper.notifyDataSetChanged() ;
	}
}
