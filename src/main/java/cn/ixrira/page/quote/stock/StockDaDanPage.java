/*
 * Shows how one stock's trading splits into four order-size tiers on the buy and sell side, as a
 * two-area pie chart and an eight-cell grid. initData fills the grid with placeholder rows, and
 * requestData, called on resume and on new arguments, fetches JSON for the stored code. Replies
 * come as JSON through onHttpResponse or as binary DDE or big-trade packages through
 * onDataResponse. Each path rebuilds the pie slices and the shared row list in the same layout.
 * Sell and buy rows alternate per tier from huge to small, and sell slices are added small to huge
 * before buy slices huge to small, starting at 90 degrees.
 */
package cn.ixrira.page.quote.stock;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.ixrira.data.Goods;
import cn.ixrira.data.UrlConstant;
import cn.ixrira.data.json.StockDaDanJson;
import cn.ixrira.data.pkg.quote.StockBigTradePackage;
import cn.ixrira.data.pkg.quote.StockDDEPackage;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.page.PageImpl;

import com.android.haitong.R;
import com.gallenia.libs.chart.ChartView;
import com.gallenia.libs.chart.layers.PieLayer;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.utils.MetricsUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 大单统计
 */
public class StockDaDanPage extends PageImpl {

	private ChartView mChartView = null;
	
	private GridView mGvDaDan = null;
	
	private Wrapper mDaDanWrapper = null;
	
	/**
	 * Grid rows shared by all three response paths; even indexes are sell rows and odd indexes buy
	 * rows for tier i/2.
	 */
	private List<Map<String,Object>> mLstDDData = new ArrayList<Map<String,Object>>();
	
	/**
	 * Colors per tier, indexed like STRING_DD with 0 the largest tier and 3 the smallest; both
	 * color arrays and the names must keep four entries, since every loop below runs over indexes
	 * 0 to 3.
	 */
	private int[] COLOR_SELL = {0xff00ff00,0xff05ca00,0xff009318,0xff006a12}; // 亮绿，绿，深绿，墨绿
	
	private int[] COLOR_BUY = {0xffeec4c4,0xffff4d59,0xffd60013,0xffa00000}; // 浅红，亮红，红，暗红
	
	private String[] STRING_DD = {"特大","大单","中单","小单"};
	
	private PieLayer mPieLayer = null;
	
	/**大单数据所属的证券代码*/
	private String mCurrGoodsCode = null;
	
	@Override
	public void initPage() {
		mChartView = (ChartView) findViewById(R.id.stockdadan_chartview);
		mPieLayer = new PieLayer(getContext());
		// Pie radius is 60 dp converted to pixels for the screen density.
		mPieLayer.setRadius(MetricsUtils.dip2px(getContext(), 60));
		mPieLayer.setBorderColor(Color.TRANSPARENT);
		mChartView.addLayer(mPieLayer);
		
		mGvDaDan = (GridView) findViewById(R.id.stockdadan_gridview);
		// Each row map must hold an Integer under color, which tints the swatch view; the three
		// text views get the theme text color and the base wrapper binds the values.
		mDaDanWrapper = new Wrapper(mGvDaDan.getAdapter()) {
			@Override
			public View getView(int pos, Map<String, Object> item, int tmpResId, View convertView) {
				int color = (Integer)item.get("color");
				String rate = (String)item.get("rate");
				String value = (String)item.get("value");
				String name = (String)item.get("name");
				View v = convertView.findViewById(R.id.item_view_color);
				v.setBackgroundColor(color);
				TextView itemName = (TextView) convertView.findViewWithTag("name");
				if (itemName != null) {
					itemName.setTextColor(mTextColor);
				}
				TextView itemValue = (TextView) convertView.findViewWithTag("value");
				if (itemValue != null) {
					itemValue.setTextColor(mTextColor);
				}
				TextView itemRate = (TextView) convertView.findViewById(R.id.item_tv_rate);
				if (itemRate != null) {
					itemRate.setTextColor(mTextColor);
				}
				return super.getView(pos, item, tmpResId, convertView);
			}
		};
	}

	@Override
	public void initData() {
		// Eight placeholder rows, sell then buy per tier, show -- until data arrives.
		mLstDDData.clear();
		for (int i = 0; i < 4; i ++) {
			Map<String,Object> dataMap = new HashMap<String,Object>();
			dataMap.put("rate", "--");
			dataMap.put("name",STRING_DD[i]);
			dataMap.put("color", COLOR_SELL[i]);
			dataMap.put("value", "--");
			mLstDDData.add(dataMap);

			Map<String,Object> dataMap1 = new HashMap<String,Object>();
			dataMap1.put("rate","--");
			dataMap1.put("name",STRING_DD[i]);
			dataMap1.put("color",COLOR_BUY[i]);
			dataMap1.put("value", "--");
			mLstDDData.add(dataMap1);
		}
		mDaDanWrapper.updateData(mLstDDData);
	}
	
	@Override
	protected void onPageResume() {
		super.onPageResume();
		requestData();
	}
	
	@Override
	public void requestData() {
		// Does nothing until a code has been received.
		if (mCurrGoodsCode != null) {
			requestBigTrade(mCurrGoodsCode);
		}
	}
	
	private void requestBigTrade(String goodscode) {
		// 去掉代码的前两个字符
		goodscode = goodscode.substring(2);
		StringBuffer urlBuffer = new StringBuffer();
		urlBuffer.append(UrlConstant.URL_NEWSTOCK_BASE).append("/api/PersonalOrder");
		urlBuffer.append("?code=").append(goodscode);
		String url = urlBuffer.toString();
		
		JsonModel model = new JsonModel(url);
		// Cache type 0 is passed for every request of this page, and the reply is parsed into
		// StockDaDanJson.
		model.setCacheType(0);
		model.clazz = StockDaDanJson.class.getName();
		requestJson(model, null);
	}
	
	@Override
	protected void receiveNewData(PageIntent intent) {
		// Stores the new code and requests at once, unlike receiveData, which only stores it.
		if (intent != null && intent.getArguments() != null) {
			Bundle extra = intent.getArguments();
			receiveData(extra);
			requestData();
		}
	}
	
	@Override
	protected void receiveData(Bundle extra) {
		if (extra != null) {
			if (extra.containsKey("key_goodscode")) {
				mCurrGoodsCode = extra.getString("key_goodscode");
			}
		}
	}
	
	@Override
	protected void onHttpResponse(HttpModel model, Bundle respData) {
		if (respData != null) {
			JsonData json = respData.getParcelable("data");
			if (json instanceof StockDaDanJson) {
				StockDaDanJson dadanJson = (StockDaDanJson) json;
				
				int[] buyAmount = dadanJson.getBuyAmount();
				int[] sellAmount = dadanJson.getSellAmount();
				float[] buyRate = dadanJson.getBuyRate();
				float[] sellRate = dadanJson.getSellRate();
				if (buyAmount != null) {
					mPieLayer.clear();
					mPieLayer.setStartAngle(90);
					mPieLayer.setAreaCount(2);
					// Rounds a fraction to a whole percent, e.g. 0.336 becomes 34%.
					DecimalFormat formatter = new DecimalFormat("#%");
					int valueTotal = 0;
					int valueBuy = 0;
					int valueSell = 0;
					
					Goods goods = getGoodsManager().getGoods(mCurrGoodsCode);
					// Both sides are gated on the stock's volume from the goods manager, so with
					// zero volume no slices are added and the pie stays empty while the grid is
					// still filled.
					valueSell = valueTotal = goods.mVolume;
					valueBuy = valueTotal;
					
					if (valueSell != 0) {
						for (int i = COLOR_SELL.length - 1; i >= 0; i--) {
							mPieLayer.addPie(sellRate[i], "", COLOR_SELL[i]);
						}
					}
					if (valueBuy != 0) {
						for (int i = 0; i < COLOR_BUY.length; i++) {
							mPieLayer.addPie(buyRate[i], "", COLOR_BUY[i]);
						}
					}
					
					mLstDDData.clear();
					int rate = 0;
					int rate2 = 0;
					for (int i = 0; i < 4; i ++) {
						Map<String,Object> dataMap = new HashMap<String,Object>();
						String value = formatter.format(sellRate[i]);
						// The first three tiers' percents are summed and the smallest tier shows
						// 100 minus that sum, so the column adds to 100%; e.g. 0.336, 0.336, 0.2
						// and 0.128 show 34%, 34%, 20% and 12% instead of 13%. A smallest tier
						// that rounds to 0% stays 0%.
						if (i != 3) {
							rate += Integer.parseInt(value.substring(0, value.length()-1));
						} else {
							if (value.equals("0%")) {
								value = "0%";
							} else {
								value = 100-rate + "%";
							}
						}
						dataMap.put("rate", value);
						dataMap.put("name",STRING_DD[i]);
						dataMap.put("color", COLOR_SELL[i]);
						// Amounts are divided by 100 with integer division, e.g. 12345 shows as
						// 123.
						dataMap.put("value", sellAmount[i]/100 + "");
						mLstDDData.add(dataMap);

						Map<String,Object> dataMap1 = new HashMap<String,Object>();
						value = formatter.format(buyRate[i]);
						if (i != 3) {
							rate2 += Integer.parseInt(value.substring(0, value.length()-1));
						} else {
							if (value.equals("0%")) {
								value = "0%";
							} else {
								value = 100-rate2 + "%";
							}
						}
						dataMap1.put("rate",value);
						dataMap1.put("name",STRING_DD[i]);
						dataMap1.put("color",COLOR_BUY[i]);
						dataMap1.put("value",buyAmount[i]/100 + "");
						mLstDDData.add(dataMap1);
					}
					mChartView.postInvalidate();
					mDaDanWrapper.updateData(mLstDDData);
					mDaDanWrapper.notifyDataSetChanged();
				}
			}
		}
	}
	
	@Override
	protected void onDataResponse(DataPackageImpl pkg) {
		if (pkg instanceof StockDDEPackage) {
			StockDDEPackage ddePkg = (StockDDEPackage)pkg;
			byte[] data = ddePkg.getResponseData(2930);
			if (data != null) {
				StructResponse in = new StructResponse(data);
				// Fields are read in wire order; the gross values, trade count and share count are
				// read only to move past them to the tier values.
				int sellTotal = in.readInt(); // 卖出总量
				int sellGross = in.readInt(); // 卖出成交总值
				int buyTotal = in.readInt(); // 买入总量
				int buyGross = in.readInt(); // 买入总值
				int tradesTotal = in.readShort(); // 成交笔数总数
				int listed = in.readInt(); // 总股数
				
				int buyHuge = in.readInt(); // 特大买入
				int sellHuge = in.readInt(); // 特大卖出
				int buyBig = in.readInt(); // 大单买入
				int sellBig = in.readInt(); // 大单卖出
				int buyMed = in.readInt(); // 中单买入
				int sellMed = in.readInt(); // 中单卖出
				int buySmall = in.readInt(); // 小单买入
				int sellSmall = in.readInt(); // 小单卖出
				
				// Per-side sums of the four tiers; each tier's share is its amount over its side's
				// sum.
				int valueTotal = buyHuge + buyBig + buyMed + buySmall;
				int valueSell = sellHuge + sellBig + sellMed + sellSmall;
				
				int[] sellAmount = new int[4];
				sellAmount[0] = sellHuge;
				sellAmount[1] = sellBig;
				sellAmount[2] = sellMed;
				sellAmount[3] = sellSmall;
				int[] buyAmount = new int[4];
				buyAmount[0] = buyHuge;
				buyAmount[1] = buyBig;
				buyAmount[2] = buyMed;
				buyAmount[3] = buySmall;
				
				mPieLayer.clear();
				mPieLayer.setStartAngle(90);
				mPieLayer.setAreaCount(2);
				DecimalFormat formatter = new DecimalFormat("#%");
				// Slices are gated on the totals read from the reply, while their sizes use the
				// tier sums computed above.
				if (sellTotal != 0) {
					for (int i = COLOR_SELL.length - 1; i >= 0; i--) {
						mPieLayer.addPie((float)sellAmount[i]/valueSell, "", COLOR_SELL[i]);
					}
				}
				if (buyTotal != 0) {
					for (int i = 0; i < COLOR_BUY.length; i++) {
						mPieLayer.addPie((float)buyAmount[i]/valueTotal, "", COLOR_BUY[i]);
					}
				}
				
				mLstDDData.clear();
				for (int i = 0; i < 4; i ++) {
					Map<String,Object> dataMap = new HashMap<String,Object>();
					// A side whose tiers sum to zero shows -- instead of a percentage.
					String value = valueSell == 0 ? "--" : formatter.format((float)sellAmount[i] / valueSell);
					dataMap.put("rate", value);
					dataMap.put("name",STRING_DD[i]);
					dataMap.put("color", COLOR_SELL[i]);
					dataMap.put("value", sellAmount[i] + "");
					mLstDDData.add(dataMap);

					Map<String,Object> dataMap1 = new HashMap<String,Object>();
					value = valueTotal == 0 ? "--" : formatter.format((float)buyAmount[i] / valueTotal);
					dataMap1.put("rate",value);
					dataMap1.put("name",STRING_DD[i]);
					dataMap1.put("color",COLOR_BUY[i]);
					dataMap1.put("value",buyAmount[i] + "");
					mLstDDData.add(dataMap1);
				}
				mDaDanWrapper.updateData(mLstDDData);
				mDaDanWrapper.notifyDataSetChanged();
				mChartView.postInvalidate();
			}
		} else if (pkg instanceof StockBigTradePackage) {
			StockBigTradePackage bigTradePkg = (StockBigTradePackage)pkg;
			byte[] data = bigTradePkg.getResponseData(2931);
			if (data != null) {
				StructResponse in = new StructResponse(data);
				// Ratios arrive as shorts in units of 0.0001, e.g. 2500 becomes 0.25, in the order
				// middle, big, huge, first for buy and then for sell.
				float buyZD = in.readShort() * 0.0001f; // 买入中单
				float buyDD = in.readShort() * 0.0001f; // 买入大单
				float buyTD = in.readShort() * 0.0001f; // 买入特大
				float sellZD = in.readShort() * 0.0001f; // 卖出中单
				float sellDD = in.readShort() * 0.0001f; // 卖出大单
				float sellTD = in.readShort() * 0.0001f; // 卖出特大
				
				Goods goods = getGoodsManager().getGoods(mCurrGoodsCode);
				int total = goods.mVolume;
				
				// Tier amounts are the stock's volume times each ratio, truncated to int, and the
				// smallest tier takes the remainder, so truncation losses land there; e.g. volume
				// 10000 with ratios 0.1, 0.2 and 0.3 gives 1000, 2000, 3000 and 4000, with a
				// smallest-tier ratio of 0.4.
				int valueTD = (int)(total * sellTD);
				int valueDD = (int)(total * sellDD);
				int valueZD = (int)(total * sellZD);
				int valueXD = total - valueTD - valueDD - valueZD;
				int[] sellAmount = new int[4];
				sellAmount[0] = valueTD;
				sellAmount[1] = valueDD;
				sellAmount[2] = valueZD;
				sellAmount[3] = valueXD;
				float rateXD = 1 - sellTD - sellDD - sellZD;
				float[] sellRate = new float[4];
				sellRate[0] = sellTD;
				sellRate[1] = sellDD;
				sellRate[2] = sellZD;
				sellRate[3] = rateXD;
				
				valueTD = (int)(total * buyTD);
				valueDD = (int)(total * buyDD);
				valueZD = (int)(total * buyZD);
				valueXD = total - valueTD - valueDD - valueZD;
				int[] buyAmount = new int[4];
				buyAmount[0] = valueTD;
				buyAmount[1] = valueDD;
				buyAmount[2] = valueZD;
				buyAmount[3] = valueXD;
				rateXD = 1 - buyTD - buyDD - buyZD;
				float[] buyRate = new float[4];
				buyRate[0] = buyTD;
				buyRate[1] = buyDD;
				buyRate[2] = buyZD;
				buyRate[3] = rateXD;
				
				mPieLayer.clear();
				mPieLayer.setStartAngle(90);
				mPieLayer.setAreaCount(2);
				DecimalFormat formatter = new DecimalFormat("#%");
				// Both sides are skipped when the volume is zero.
				if (total != 0) {
					for (int i = COLOR_SELL.length - 1; i >= 0; i--) {
						mPieLayer.addPie(sellRate[i], "", COLOR_SELL[i]);
					}
				}
				if (total != 0) {
					for (int i = 0; i < COLOR_BUY.length; i++) {
						mPieLayer.addPie(buyRate[i], "", COLOR_BUY[i]);
					}
				}
				
				mLstDDData.clear();
				for (int i = 0; i < 4; i ++) {
					Map<String,Object> dataMap = new HashMap<String,Object>();
					// Rates here are formatted directly, so the four shown may not add to exactly
					// 100%.
					String value = formatter.format(sellRate[i]);
					dataMap.put("rate", value);
					dataMap.put("name",STRING_DD[i]);
					dataMap.put("color", COLOR_SELL[i]);
					dataMap.put("value", sellAmount[i] + "");
					mLstDDData.add(dataMap);

					Map<String,Object> dataMap1 = new HashMap<String,Object>();
					value = formatter.format(buyRate[i]);
					dataMap1.put("rate",value);
					dataMap1.put("name",STRING_DD[i]);
					dataMap1.put("color",COLOR_BUY[i]);
					dataMap1.put("value",buyAmount[i] + "");
					mLstDDData.add(dataMap1);
				}
				mChartView.postInvalidate();
				mDaDanWrapper.updateData(mLstDDData);
				mDaDanWrapper.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Re-binds the rows so the wrapper reapplies the current text color after a theme change; does
	 * nothing before initPage has created the wrapper.
	 */
	@Override
	public void onChangeTheme(int theme){
		if(mDaDanWrapper!=null)
			mDaDanWrapper.notifyDataSetChanged();
	}
	
	/**
	 * Adapter over mLstDDData that inflates the grid item layout only when no view is recycled,
	 * then sets swatch color, rate, name and value by view id.
	 */
	private class GridViewAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mLstDDData.size();
		}

		@Override
		public Object getItem(int pos) {
			return mLstDDData.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = View.inflate(getActivity(), R.layout.layout_stockdadan_griditem, null);
			}
			@SuppressWarnings("unchecked")
			Map<String,Object> dataMap = (Map<String, Object>) getItem(pos);
			int color = (Integer)dataMap.get("color");
			String rate = (String)dataMap.get("rate");
			String value = (String)dataMap.get("value");
			String name = (String)dataMap.get("name");
			
			View v = convertView.findViewById(R.id.item_view_color);
			v.setBackgroundColor(color);
			TextView itemRate = (TextView)convertView.findViewById(R.id.item_tv_rate);
			itemRate.setText(rate);
			TextView itemName = (TextView)convertView.findViewById(R.id.item_tv_name);
			itemName.setText(name);
			TextView itemVal = (TextView)convertView.findViewById(R.id.item_tv_value);
			itemVal.setText(value);
			return convertView;
		}
		
	}
}
