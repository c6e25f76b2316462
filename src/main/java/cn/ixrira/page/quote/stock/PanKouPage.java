/*
 * Shows a two-column table of quote fields for one stock, which is read from the shared goods
 * cache and refreshed over the network. receiveData stores the code, and onPageResume first draws
 * whatever the cache already holds and then requests data. The first request is a static package,
 * and every later request is a dynamic package. A static reply marks the static data as loaded and
 * starts the quote task. It also asks for extra index data when the goods type is 0. Each reply
 * redraws the table from the cache, and the network helper switches the bar's refresh view between
 * idle and busy.
 */
package cn.ixrira.page.quote.stock;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.Goods;
import cn.ixrira.data.pkg.quote.DynamicPackage;
import cn.ixrira.data.pkg.quote.IndexZDNumDataPackage;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.pkg.quote.StaticPackage;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.page.PageImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 盘口页面
 */
public class PanKouPage extends PageImpl {
	
	/**
	 * key-value<br>
	 * value-String:股票代码
	 */
	public static final String EXTRA_KEY_GOODSCODE = "key_goodscode";

	/**
	 * Set only from the incoming bundle; while it is null, requestPanKou sends nothing, and
	 * updateData finds no goods, so the table stays empty.
	 */
	private String mGoodsCode = null;
	
	/**
	 * Becomes true once the first static reply has been handled, so every later refresh sends only
	 * the dynamic package.
	 */
	private boolean mHasStaticData = false;
	
	private ListView mLvPanKou = null;
	private Wrapper mPanKouWrapper = null;
	
	/**
	 * Comes from the bar menu's custom item once the menu is created, so the network callbacks
	 * check it for null: a request can start before the menu exists.
	 */
	private ViewSwitcher mRefreshView = null;
	

	@Override
	protected void initPage() {
		// 绑定相关控件
		mLvPanKou = (ListView) findViewById(R.id.pankou_lv_pankou);

		// Wraps the list's existing adapter so each row view gets the shared item selector
		// background before the base class binds the map into it.
		mPanKouWrapper = new Wrapper(mLvPanKou.getAdapter()){

			@Override
			public View getView(int position, Map<String, Object> map, int layoutId, View view) {
				view.setBackgroundResource(mItemSelector);
				return super.getView(position, map, layoutId, view);
			}
			
		};
		
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// 显示Page的时候
		updateData();
		// updateData runs before the request so cached values appear at once instead of an empty
		// list while the reply is pending.
		requestData();
	}

	@Override
	public void requestData() {
		// 刷新数据
		requestPanKou();
	}

	@Override
	protected void onQuoteRefresh() {
		// 要求刷新数据
		requestData();
	}
	
	
	
	/**
	 * Picks the package from mHasStaticData: static first, so the cache holds the goods' base
	 * data, then dynamic on every later call.
	 */
	private void requestPanKou(){

		if (null != mGoodsCode){
			if (mHasStaticData) {
				requestDynamic(mGoodsCode);
			}else {
				requestStatic(mGoodsCode);
			}
		}
	}
	

	@Override
	protected void receiveData(Bundle bundle) {
		// 接收传来的数据
		if (bundle != null && bundle.containsKey(EXTRA_KEY_GOODSCODE)) {
			mGoodsCode = bundle.getString(EXTRA_KEY_GOODSCODE);
		}

	}

	/**
	 * Builds ten rows, each map holding two label/value/color triples under the keys
	 * key1/val1/val1_color and key2/val2/val2_color, which the row layout binds. Nothing changes
	 * when the cache has no goods for mGoodsCode.
	 */
	private void updateData(){
		
		Goods g = getGoodsManager().getGoods(mGoodsCode);
		if (null != g){
			
			List<Map<String, Object>> lstData = new ArrayList<Map<String,Object>>();
			
			// 最新/均价
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("key1", "最新");
			map.put("val1", g.getCurrPrice());
			map.put("val1_color", g.getCurrPriceColor());
			map.put("key2", "均价");
			map.put("val2", g.getAvgPrice());
			map.put("val2_color", g.getAvgPriceColor());
			lstData.add(map);
			// 涨跌/涨幅
			map = new HashMap<String, Object>();
			map.put("key1", "涨跌");
			map.put("val1", g.getZD());
			map.put("val1_color", g.getZDColor());
			map.put("key2", "涨幅");
			map.put("val2", g.getZF());
			map.put("val2_color", g.getZFColor());
			lstData.add(map);
			// 今开/昨收
			map = new HashMap<String, Object>();
			map.put("key1", "今开");
			map.put("val1", g.getOpen());
			map.put("val1_color", g.getOpenColor());
			map.put("key2", "昨收");
			map.put("val2", g.getLast());
			map.put("val2_color", g.getClosePriceColor());
			lstData.add(map);
			// 总手/现手
			map = new HashMap<String, Object>();
			map.put("key1", "总手");
			map.put("val1", g.getVolume());
			map.put("val1_color", g.getVolumeColor());
			map.put("key2", "现手");
			map.put("val2", g.getCurrVolume());
			map.put("val2_color", g.getCurrVolumeColor());
			lstData.add(map);
			// 换手/振幅
			map = new HashMap<String, Object>();
			map.put("key1", "换手");
			map.put("val1", g.getHSL());
			map.put("val1_color", g.getHSLColor());
			map.put("key2", "振幅");
			map.put("val2", g.getZhenFu());
			map.put("val2_color", g.getZhenFuColor());
			lstData.add(map);
			// 总额/量比
			map = new HashMap<String, Object>();
			map.put("key1", "总额");
			map.put("val1", g.getAmount());
			map.put("val1_color", g.getAmountColor());
			map.put("key2", "量比");
			map.put("val2", g.getLB());
			map.put("val2_color", g.getLBColor());
			lstData.add(map);
			// 内盘/外盘
			map = new HashMap<String, Object>();
			map.put("key1", "内盘");
			map.put("val1", g.getNP());
			map.put("val1_color", g.getNPColor());
			map.put("key2", "外盘");
			map.put("val2", g.getWP());
			map.put("val2_color", g.getWPColor());
			lstData.add(map);
			// 总市值/流通
			map = new HashMap<String, Object>();
			map.put("key1", "总市值");
			map.put("val1", g.getZGBAmount());
			map.put("val1_color", g.getZGBAmountColor());
			map.put("key2", "流通");
			map.put("val2", g.getLTPAmount());
			map.put("val2_color", g.getLTPAmountColor());
			lstData.add(map);
			// 最高/最低
			map = new HashMap<String, Object>();
			map.put("key1", "最高");
			map.put("val1", g.getHigh());
			map.put("val1_color", g.getHighColor());
			map.put("key2", "最低");
			map.put("val2", g.getLow());
			map.put("val2_color", g.getLowColor());
			lstData.add(map);
			// 涨停/跌停
			map = new HashMap<String, Object>();
			map.put("key1", "涨停");
			map.put("val1", g.getZT());
			map.put("val1_color", g.getZTColor());
			map.put("key2", "跌停");
			map.put("val2", g.getDT());
			map.put("val2_color", g.getDTColor());
			lstData.add(map);
			
			
			// Replaces the whole data set and then notifies, because updateData alone does not
			// make the list redraw.
			mPanKouWrapper.updateData(lstData);
			mPanKouWrapper.notifyDataSetChanged();
		}
	}
	
	/**
	 * All three request builders use the same frame head with 0 and route callbacks through
	 * mNetworkHelper, so every request drives the refresh spinner.
	 */
	public void requestDynamic(String goodsCode) {
		DynamicPackage dynamicPkg = new DynamicPackage(new QuoteFrameHead((short) 0));
		dynamicPkg.setGoodsCode(goodsCode);
		
		requestQuote(dynamicPkg, mNetworkHelper);
	}
	
	private void requestZDNumData(String goodsCode) {
		IndexZDNumDataPackage dataPkg = new IndexZDNumDataPackage(new QuoteFrameHead((short) 0));
		dataPkg.setGoodsCode(goodsCode);
		
		requestQuote(dataPkg, mNetworkHelper);
	}
	
	public void requestStatic(String goodsCode) {
		StaticPackage staticPkg = new StaticPackage(new QuoteFrameHead((short) 0));
		staticPkg.setGoodsCode(goodsCode);
		
		requestQuote(staticPkg, mNetworkHelper);
	}
	
	/**
	 * Its only job is to drive the refresh view: child 1 while a request is running and child 0
	 * when it ends. Success, failure and decode failure do nothing here.
	 */
	private AbstractNetworkHelper mNetworkHelper = new AbstractNetworkHelper(null) {
		
		@Override
		public void onRequestSuccess(View attachView) {
		}
		
		@Override
		public void onRequestStart(View attachView) {
			// 请求开始的时候
			if (null != mRefreshView) {
				mRefreshView.setDisplayedChild(1);
			}
		}
		
		@Override
		public void onRequestFinish(View attachView) {
			// 请求结束的时候
			if (null != mRefreshView) {
				mRefreshView.setDisplayedChild(0);
			}
		}
		
		@Override
		public void onRequestFailure(View attachView) {
		}
		
		@Override
		public void onDecodeFailure(View attachView) {
		}
	};
	
	@Override
	protected void onDataFinish(DataPackageImpl pkg) {
		// The quote task starts only after the static package finishes, so timed refreshes never
		// run before the base data is cached.
		if (pkg instanceof StaticPackage){
			
			// 请求行情
			startQuoteTask();
		}
	}
	
	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		final int id = menuitem.getItemId();
		// 返回
		if (id == 0) {
			// Menu item id 0 is the back button and closes the page; other ids are ignored.
			finish();
		} 
	}

	
	
	@Override
	protected void onDataResponse(DataPackageImpl pkg) {
		// 收到数据包后的回调
		if (pkg instanceof DynamicPackage){
			
			updateData();
		}
		else if (pkg instanceof StaticPackage){
			
			StaticPackage staticPkg = (StaticPackage)pkg;
			Goods goods = getGoodsManager().getGoods(staticPkg.getGoodsCode());
			// Only goods with type 0 trigger the extra request; its reply is handled in the
			// IndexZDNumDataPackage branch below.
			if (goods.getGoodsType() == 0){
				requestZDNumData(goods.getGoodsCode());
			}
			
			updateData();
			// The flag is set after the redraw, so the next requestPanKou switches to dynamic
			// packages.
			mHasStaticData = true;
			
		} else if (pkg instanceof IndexZDNumDataPackage) {
			// If the reply lacks this data block, the result is null and the goods are left
			// unchanged.
			final byte[] byteData = ((IndexZDNumDataPackage)pkg).getResponseData(2206);
			if (null != byteData) {
				StructResponse response = new StructResponse(byteData);
				final Goods goods = getGoodsManager().getGoods(mGoodsCode);
				// 跳过三个short字段
				response.readShort();
				// The three shorts must be consumed so that the reader sits at the first int; the
				// four ints then fill the goods' index average, weighted average, LTP and ZGB
				// fields in that order.
				response.readShort();
				response.readShort();
				goods.mIndexAvgPrice = response.readInt();
				goods.mWeightAvgPrice = response.readInt();
				goods.mLTP = response.readInt();
				goods.mZGB = response.readInt();
				updateData();
			}
		}
	}
	
	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu menu) {
		// 菜单创建事件
		
		BarMenuCustomItem item = (BarMenuCustomItem) menu.getItemById(2);
		// Bar item 2's custom view is a switcher whose child 0 is the idle refresh button, so
		// tapping it triggers a manual refresh.
		mRefreshView = (ViewSwitcher)item.getCustomView();
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				requestData();
			}
		});
	}
	
}
