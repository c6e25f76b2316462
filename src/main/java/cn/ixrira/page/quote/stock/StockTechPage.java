/*
 * Shows a stock's technical analysis as a sectioned list of day, week and month rows. Data reaches
 * the page in two ways: requestTech fetches JSON over HTTP and onHttpResponse turns it into rows,
 * while onDataResponse decodes a binary KLineTechPackage into the same layout plus buy/sell hints.
 * Both paths build fresh row maps and hand them to mLstWrapper, which also reapplies theme colors
 * as rows are drawn. The goods code comes from receiveData or receiveNewData and must be set
 * before any request is sent.
 */
package cn.ixrira.page.quote.stock;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.Goods;
import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.UrlConstant;
import cn.ixrira.data.json.StockTechJson;
import cn.ixrira.data.pkg.quote.KLineTechPackage;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.utils.QuoteUtils;

import com.android.haitong.R;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.tangram.adapter.CommonAdapter;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StockTechPage extends PageImpl {
	
	/**
	 * List view whose CommonAdapter is wrapped by mLstWrapper once initPage has run.
	 */
	private ListView mListView = null;
	private Wrapper mLstWrapper = null;
	/**
	 * Goods code from the page arguments; while it is null, requestData sends nothing.
	 */
	private String mCurrGoodsCode = null;
	private InfoEmptyHelper mEmptyHelper = null;

	@Override
	protected void initPage() {
		// The empty helper owns the load_flipper view; its retry button reruns requestData, and
		// requestTech passes the helper into requestJson.
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData();
			}
		});
		
		mListView = (ListView)findViewById(R.id.stocktech_listview);
		// Overrides getView so detail rows pick up the current item selector and text color on
		// each redraw; that is why onChangeTheme only needs notifyDataSetChanged.
		mLstWrapper = new Wrapper((CommonAdapter)mListView.getAdapter()) {
			public View getView(int position, Map<String, Object> data, int viewId, View converView) {
				if (viewId == R.layout.layout_stocktech_listitem) {
					converView.setBackgroundResource(mItemSelector);
					// Only the child tagged "value" is recolored; a layout without that tag keeps
					// its own color.
					TextView tvValue = (TextView)converView.findViewWithTag("value");
					if (tvValue != null) {
						tvValue.setTextColor(mTextColor);
					}
				}
				return super.getView(position, data, viewId, converView);
			}
		};
	}
	
	@Override
	protected void onPageResume() {
		super.onPageResume();
		requestData();
	}

	@Override
	public void requestData() {
		// Skips the request while the page is not visible to the user, or before a goods code has
		// arrived.
		if (getUserVisibleHint() && mCurrGoodsCode != null) {
			requestTech(mCurrGoodsCode);
		}
	}

	private void requestTech(String code) {
		StringBuffer urlBuilder = new StringBuffer();
		urlBuilder.append(UrlConstant.URL_NEWSTOCK_BASE)
				  .append("/api/PersonalTechnically");
		// Drops the first two characters of the code, so a code of "XX123" sends code=123; a code
		// shorter than two characters makes substring throw.
		urlBuilder.append("?code=").append(code.substring(2));
		String url = urlBuilder.toString();
		JsonModel model = new JsonModel(url);
		// The cache behaviour is taken from QuoteConfig, so a repeat visit may be answered from
		// the cache.
		model.setCacheType(QuoteConfig.getCacheStockInfoFlag());
		model.clazz = StockTechJson.class.getName();
		requestJson(model,mEmptyHelper);
	}
	
	@Override
	protected void onHttpResponse(HttpModel model, Bundle args) {
		if (args != null) {
			JsonData base = (JsonData)args.getParcelable("data");
			// Any other JsonData type, or a missing "data" parcelable, leaves the list as it is.
			if (base instanceof StockTechJson) {
				StockTechJson stockTechData = (StockTechJson)base;
				JSONObject dataObj = stockTechData.getDataObj();
				String strDayMoneyInf = "";
				String strDay5MoneyInf = "";
				String strDay30MoneyInf = "";
				String strDay5ZF = "";
				String strDay5HSL = "";
				String strDay30ZF = "";
				String strDay30HSL = "";
				// getDouble throws on the first missing or non-numeric key, so that field and
				// every field after it stay empty strings; fields already parsed keep their text.
				if (dataObj != null) {
					try {
						strDayMoneyInf = QuoteUtils.getAmount(dataObj.getDouble("InflowsDay"));//当日资金流入总量.字符串
						
						strDay5MoneyInf = QuoteUtils.getAmount(dataObj.getDouble("InflowsWeek"));//一周资金流入总量:字符串
						strDay30MoneyInf = QuoteUtils.getAmount(dataObj.getDouble("InflowsMonth"));//一个月资金流入总量.字符串
						
						// The JSON gives change and turnover in percent units, so 5.2 becomes
						// 0.052 before it is formatted.
						strDay5ZF = QuoteUtils.getZF(dataObj.getDouble("ChangeRateRW")/100);//一周涨幅.字符串
						strDay5HSL = QuoteUtils.getHSL(dataObj.getDouble("TurnoverRateRW")/100);//一周换手率:字符串
						strDay30ZF = QuoteUtils.getZF(dataObj.getDouble("ChangeRateRM")/100);//一个月涨幅：字符串
						strDay30HSL = QuoteUtils.getHSL (dataObj.getDouble("TurnoverRateRM")/100);//一个月换手率.字符串

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// Rows with group 0 are section titles carrying "name"; rows with group 1 are
				// key/value detail rows. The order of the list is the order on screen.
				List<Map<String,Object>> lstData = new ArrayList<Map<String,Object>>();
				Map<String,Object> map1 = new HashMap<String,Object>();
				map1.put("CommonAdapter_group", 0);
				map1.put("name", "【1】日分析");
				lstData.add(map1);
				Map<String,Object> map2 = new HashMap<String,Object>();
				map2.put("CommonAdapter_group", 1);
				map2.put("key", "资金流入:");
				map2.put("value", strDayMoneyInf);
				lstData.add(map2);
				
				Map<String,Object> map3 = new HashMap<String,Object>();
				map3.put("CommonAdapter_group", 0);
				map3.put("name", "【2】周分析");
				lstData.add(map3);
				Map<String,Object> map4 = new HashMap<String,Object>();
				map4.put("CommonAdapter_group", 1);
				map4.put("key", "5日资金流入:");
				map4.put("value", strDay5MoneyInf);
				lstData.add(map4);
				Map<String,Object> map5 = new HashMap<String,Object>();
				map5.put("CommonAdapter_group", 1);
				map5.put("key", "5日涨幅:");
				map5.put("value", strDay5ZF);
				lstData.add(map5);
				Map<String,Object> map6 = new HashMap<String,Object>();
				map6.put("CommonAdapter_group", 1);
				map6.put("key", "5日换手:");
				map6.put("value", strDay5HSL);
				lstData.add(map6);
				
				Map<String,Object> map7 = new HashMap<String,Object>();
				map7.put("CommonAdapter_group", 0);
				map7.put("name", "【3】月分析");
				lstData.add(map7);
				Map<String,Object> map8 = new HashMap<String,Object>();
				map8.put("CommonAdapter_group", 1);
				map8.put("key", "30日资金流入:");
				map8.put("value", strDay30MoneyInf);
				lstData.add(map8);
				Map<String,Object> map9 = new HashMap<String,Object>();
				map9.put("CommonAdapter_group", 1);
				map9.put("key", "30日涨幅:");
				map9.put("value", strDay30ZF);
				lstData.add(map9);
				Map<String,Object> map10 = new HashMap<String,Object>();
				map10.put("CommonAdapter_group", 1);
				map10.put("key", "30日换手:");
				map10.put("value", strDay30HSL);
				lstData.add(map10);
				
				// The whole list is replaced each time, not merged with the old rows.
				mLstWrapper.updateData(lstData);
				mLstWrapper.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected void receiveNewData(PageIntent pageIntent) {
		if (pageIntent != null && pageIntent.getArguments() != null) {
			Bundle args = pageIntent.getArguments();
			receiveData(args);
			requestData();
		}
	}

	@Override
	protected void receiveData(Bundle args) {
		if (args != null) {
			if (args.containsKey("key_goodscode")) {
				mCurrGoodsCode = args.getString("key_goodscode");
			}
		}
	}
	
	@Override
	protected void onDataResponse(DataPackageImpl pkg) {
		if (pkg instanceof KLineTechPackage) {
			KLineTechPackage klineTechPkg = (KLineTechPackage)pkg;
			// Returns null when the package holds no body for that id, and then nothing is
			// updated.
			byte[] body = klineTechPkg.getResponseData(2973);
			if (body != null) {
				StructResponse parser = new StructResponse(body);
				
				// Each bit of this short marks an optional section that follows in the body. The
				// sections must be read in bit order 0 to 3, because the parser only moves
				// forward.
				int accessFlag = parser.readShort();
				//技术K线分析
				Goods goods = getGoodsManager().getGoods(klineTechPkg.getGoodsCode());
				String bsHint = "";
				String operateHint = "";
				// Bit 0: one flag byte, four price ints and one signed short. Bit 0 of the flag
				// byte picks the hold/S-point branch; bit 2 turns the label into a B or S point;
				// bit 1 picks the short-term direction.
				if (((accessFlag >>> 0) & 0x01) != 0) {
					// goods is dereferenced below, so this section needs the goods manager to know
					// the package's code.
					int[] bsFlag = new int[3];
					int[] bsData = new int[5];
					int bsFlagRaw = parser.readByte();
					bsFlag[0] = (bsFlagRaw & 0x01) != 0 ? 1 : 0;
					bsFlag[1] = (bsFlagRaw & 0x02) != 0 ? 1 : 0;
					bsFlag[2] = (bsFlagRaw & 0x04) != 0 ? 1 : 0;
					
					bsData[0] = parser.readInt();
					bsData[1] = parser.readInt();
					bsData[2] = parser.readInt();
					bsData[3] = parser.readInt();
					bsData[4] = parser.readShortWithSign();
					
					if (bsFlag[0] == 1) {//BS点提示
						if (bsFlag[2] == 1) {
							bsHint = "B点";
						} else {
							bsHint = "持股";
						}
						// The first price is the close below which an S point appears. The second
						// price, used in the else branch, is the close above which a B point
						// appears.
						bsHint += (",明日收盘价<" + goods.getPrice(bsData[0]) + "出现S点");
					} else {
						if (bsFlag[2] == 1) {
							bsHint = "S点";
						} else {
							bsHint = "持币";
						}
						bsHint += (",若明日收盘价>" + goods.getPrice(bsData[1]) + "出现B点");
					}
					
					//短线操作
					if (bsFlag[1] == 1) {//操作提示
						operateHint = "向上";
						operateHint += (",明日收盘价<" + goods.getPrice(bsData[2]) + "出现卖出机会");
					} else {
						operateHint = "向下";
						operateHint += (",若明日收盘价>" + goods.getPrice(bsData[3]) + "出现买入机会");
					}
				}
				
				// Bit 1: a counted list of sectors. Every field of every sector is read and thrown
				// away, so that the parser lands at the start of the money section.
				if (((accessFlag >>> 1) & 0x01) != 0) {//板块分析；不展示
					//bk code,bk name,bk type,bk nonefx ,bk fx,bk rate,bk hsl;
					int bkNum = parser.readShort();
					for (int i = 0; i < bkNum; i++) {
						parser.readString();//bk code
						parser.readString();//bk name
						parser.readByte();
						parser.readInt();
						parser.readInt();
						parser.readShort();
						parser.readInt();
					}
				}
				
				//当日资金信息
				String strDayMoneyInf = "";
				String strDay5MoneyInf = "";
				String strDay30MoneyInf = "";
				// Bit 2: three packed money totals, followed by two shorts and two bytes that are
				// skipped. parseLongWithSign unpacks each total.
				if (((accessFlag >>> 2) & 0x01) != 0) {
					int dayMoneyIn = parser.readInt();
					int day5MoneyIn = parser.readInt();
					int day30MoneyIn = parser.readInt();
					parser.readShort();//暂时不需要使用
					parser.readShort();
					parser.readByte();
					parser.readByte();
					strDayMoneyInf = QuoteUtils.getAmount(parseLongWithSign(dayMoneyIn));//当日资金流入:字符串
					strDay5MoneyInf = QuoteUtils.getAmount(parseLongWithSign(day5MoneyIn));//一周资金流入总量:字符串
					strDay30MoneyInf = QuoteUtils.getAmount(parseLongWithSign(day30MoneyIn));//一个月资金流入总量.字符串
				}
				
				//周分析度和月分析
				String strDay5ZF = "";
				String strDay5HSL = "";
				String strDay30ZF = "";
				String strDay30HSL = "";
				// Bit 3: the change values are signed and the turnover values are unsigned, all
				// scaled by 10000; for example 1234 becomes 0.1234 before it is formatted.
				if (((accessFlag >>> 3) & 0x01) != 0) {
					float day5Zf = parser.readIntWithSign();
					float day5Hsl = parser.readInt();
					float day30Zf = parser.readIntWithSign();
					float day30Hsl = parser.readInt();
					strDay5ZF = QuoteUtils.getZF(day5Zf/10000);//一周涨幅:字符串
					strDay5HSL = QuoteUtils.getHSL(day5Hsl/10000);//一周换手率:字符串
					strDay30ZF = QuoteUtils.getZF(day30Zf/10000);//一个月涨幅：字符串
					strDay30HSL = QuoteUtils.getHSL ( day30Hsl/10000);//一个月换手率:字符串
				}
				
				// Uses the same layout as the JSON path, with two more day rows for the BS and
				// short-term hints. A section whose bit is clear shows empty values.
				List<Map<String,Object>> lstData = new ArrayList<Map<String,Object>>();
				
				Map<String,Object> map1 = new HashMap<String,Object>();
				map1.put("CommonAdapter_group", 0);
				map1.put("name", "【1】日分析");
				lstData.add(map1);
				Map<String,Object> map2 = new HashMap<String,Object>();
				map2.put("CommonAdapter_group", 1);
				map2.put("key", "资金流入:");
				map2.put("value", strDayMoneyInf);
				lstData.add(map2);
				Map<String,Object> map3 = new HashMap<String,Object>();
				map3.put("CommonAdapter_group", 1);
				map3.put("key", "BS提示:");
				map3.put("value", bsHint);
				lstData.add(map3);
				Map<String,Object> map4 = new HashMap<String,Object>();
				map4.put("CommonAdapter_group", 1);
				map4.put("key", "短线:");
				map4.put("value", operateHint);
				lstData.add(map4);
				
				Map<String,Object> map5 = new HashMap<String,Object>();
				map5.put("CommonAdapter_group", 0);
				map5.put("name", "【2】周分析");
				lstData.add(map5);
				Map<String,Object> map6 = new HashMap<String,Object>();
				map6.put("CommonAdapter_group", 1);
				map6.put("key", "5日资金流入:");
				map6.put("value", strDay5MoneyInf);
				lstData.add(map6);
				Map<String,Object> map7 = new HashMap<String,Object>();
				map7.put("CommonAdapter_group", 1);
				map7.put("key", "5日涨幅:");
				map7.put("value", strDay5ZF);
				lstData.add(map7);
				Map<String,Object> map8 = new HashMap<String,Object>();
				map8.put("CommonAdapter_group", 1);
				map8.put("key", "5日换手:");
				map8.put("value", strDay5HSL);
				lstData.add(map8);
				
				Map<String,Object> map9 = new HashMap<String,Object>();
				map9.put("CommonAdapter_group", 0);
				map9.put("name", "【3】月分析");
				lstData.add(map9);
				Map<String,Object> map10 = new HashMap<String,Object>();
				map10.put("CommonAdapter_group", 1);
				map10.put("key", "30日资金流入:");
				map10.put("value", strDay30MoneyInf);
				lstData.add(map10);
				Map<String,Object> map11 = new HashMap<String,Object>();
				map11.put("CommonAdapter_group", 1);
				map11.put("key", "30日涨幅:");
				map11.put("value", strDay30ZF);
				lstData.add(map11);
				Map<String,Object> map12 = new HashMap<String,Object>();
				map12.put("CommonAdapter_group", 1);
				map12.put("key", "30日换手:");
				map12.put("value", strDay30HSL);
				lstData.add(map12);
				
				mLstWrapper.updateData(lstData);
				mLstWrapper.notifyDataSetChanged();
			} 
		} 
	}
	
	/**
	 * int转为long，负数 标志位 30位；最高2位为左移的4位倍数
	 */
	public static long parseLongWithSign(int x) {
		long result = 0;
		// When type is 0, bits 30 and 31 are clear, so x itself is non-negative unless bit 29 is
		// set.
		int type = (x >>> 30) & 0x03;		
		if (type == 0) {
			int mv = (x >>> 29) & 0x01;
			if (mv == 0) {
				result = x;
			} else {
				int high = (x >>> 30) | 0x0c;
				// ORing in 0xC0000000 sets the top bits, which sign-extends the 30-bit value.
				// Negating it gives the magnitude, and multiplying by -1 restores the sign. The
				// mask with the int -1 leaves the value unchanged.
				result = ((~(x | (high << 28)) + 1) & 0xffffffff) * -1;
			}
		} else {
			long v = x & 0x3fffffff;
			int hv = (x >>> 29) & 0x01;
			if (hv != 0) {
				int high = (x >>> 30) | 0x0c;
				// The int (type|12)<<28 sign-extends to a long, so OR-ing it fills every bit above
				// 29 and makes v negative. For example, 0x7FFFFFFF gives -1 here, and after the
				// shift by 4 the result is -16.
				v = ((~(v | (high << 28)) + 1L) & ~0L) * -1L;
			}
			result = v << (4 * type);
		}
		return result;
	}

	@Override
	public void onChangeTheme(int theme) {
		if (mLstWrapper != null) {
			mLstWrapper.notifyDataSetChanged();
		}
	}
}
