/*
 * Stores one JSON object from parseJsonData and turns it into display rows when getDataArr is
 * called. The type code picks the layout. For codes "4", "5" and "0" to "2", each row pairs a
 * label from a NAMES_ array with the value stored under the key at the same index in the matching
 * KEYS_ array. For code "3", each element of the "data" array becomes one row. The key and name
 * arrays are matched by index, so they must keep the same length and order.
 */
package cn.ixrira.data.json;

import com.gallenia.libs.network.data.JsonData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataDetailJson extends JsonData {

	public static final String TYPE_GDZJC0 = "0";	//股东增减持
	public static final String TYPE_GDZJC1 = "1";	//高管增减持
	public static final String TYPE_GDZJC2 = "2";	//重要股东增减持
	public static final String TYPE_LH = "3";		//龙虎榜
	public static final String TYPE_RZRQ = "4";		//融资融券
	public static final String TYPE_DZJY = "5";		//大宗交易
	
	private JSONArray mDataArr = null;
	private JSONObject mDataObj = null;
	
	// 为保证顺序，数据源key值数组
	private final String[] KEYS_RZRQ = {"tradingday","tradingday","SellVolStock",
			"AmountStock","VolStock","BuyAmountFina","AmountFina"};
	// resource的顺序要与以上key值数组保持一致;本数组显示时用key值时也用
	private final String[] NAMES_RZRQ = {"日期","截止日期","融券卖出量","融券余额","融券余量",
			"融资买入额","融资余额"};
	
	// 为保证顺序，数据源key值数组
	private final String[] KEYS_LH = {"DeptName","BuyAmount","SaleAmount"};
	// resource的顺序要与以上key值数组保持一致;本数组显示时用key值时也用
	private final String[] NAMES_LH = {"营业部名称","买入(万)","卖出(万)"};
	
	// 为保证顺序，数据源key值数组
	private final String[] KEYS_DZJY = {"tradingday","TurnoverVal",
			"TurnoverVol","closingprice", "StrikePrice", "tradingday",
			 "SellerName","BuyerName", "rate"};
	// resource的顺序要与以上key值数组保持一致;本数组显示时用key值时也用
	private final String[] NAMES_DZJY = {"日期","成交金额","成交量","当日收盘",
			"价格", "交易日期", "卖出方",
			"买入方", "折溢价比率"};
	
	// 为保证顺序，数据源key值数组
	private final String[] KEYS_GDZJC = {"enddate","type","enddate",
			"SHType","SHName","PCTTotalShare"};
	// resource的顺序要与以上key值数组保持一致;本数组显示时用key值时也用
	private final String[] NAMES_GDZJC = {"日期","变动方向","变动截止",
			"股东类型","股东名称","占总股本"};
	
	@Override
	public void parseJsonData(String jsonString) {
		if (jsonString != null) {
			try {
				mDataObj = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns an empty array when nothing has been parsed or the type matches no code. A null type
	 * throws NullPointerException, because type.equals is called on it.
	 */
	public JSONArray getDataArr(String date, String type) {
		JSONArray arr = new JSONArray();
		if (mDataObj != null){
			try {
				if (type.equals(TYPE_RZRQ)){
					for (int i = 0; i<KEYS_RZRQ.length;i++){
						JSONObject o = new JSONObject();
						// Keys can repeat across rows. For example, rows 0 and 1 both read
						// "tradingday", so the same value appears under the labels "日期" and
						// "截止日期".
						o.put("key",NAMES_RZRQ[i]);
						o.put("value",mDataObj.getString(KEYS_RZRQ[i]));
						arr.put(o);
					}
					return arr;
				}else if(type.equals(TYPE_LH)){
					// For code "3", a row's key is the raw DeptName rather than a label from
					// NAMES_LH. BuyAmount goes into "value" and SaleAmount into "value1".
					JSONArray a = mDataObj.getJSONArray("data");
					for (int i = 0;i <a.length(); i++){
						JSONObject o = a.getJSONObject(i);
						JSONObject newObj = new JSONObject();
						newObj.put("key",o.getString(KEYS_LH[0]));
						newObj.put("value",o.getString(KEYS_LH[1]));
						newObj.put("value1",o.getString(KEYS_LH[2]));
						arr.put(newObj);
					}
				}else if (type.equals(TYPE_DZJY)){
					for (int i = 0; i<KEYS_DZJY.length;i++){
						JSONObject o = new JSONObject();
						o.put("key",NAMES_DZJY[i]);
						o.put("value",mDataObj.getString(KEYS_DZJY[i]));
						arr.put(o);
					}
				}else if (type.equals(TYPE_GDZJC0)||type.equals(TYPE_GDZJC1)||type.equals(TYPE_GDZJC2)){
					for (int i = 0; i<KEYS_GDZJC.length;i++){
						JSONObject o = new JSONObject();
						o.put("key",NAMES_GDZJC[i]);
						o.put("value",mDataObj.getString(KEYS_GDZJC[i]));
						arr.put(o);
					}
				}
					
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return arr;
	}
	

}
