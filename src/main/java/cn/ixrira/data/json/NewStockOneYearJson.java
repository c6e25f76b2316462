/*
 * Parses a Field/Record table of new stocks into StockInfo objects, matching each record value to
 * its column by position and building a market-prefixed security code from the trading and
 * exchange columns. The list is cleared and refilled only after both arrays have been read.
 */
package cn.ixrira.data.json;

import com.gallenia.libs.network.data.JsonData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewStockOneYearJson extends JsonData {

	// serial version uid
	private static final long serialVersionUID = 4835740437208298199L;

	private List<StockInfo> mLstStockInfos = new ArrayList<StockInfo>();

	public static final String KEY_FIELD = "Field";
	public static final String KEY_RECORD = "Record";

	private final String KEY_SECUABBR = "SECUABBR"; // 股票名称
	private final String KEY_TRADINGCODE = "TRADINGCODE"; // 交易代码
	private final String KEY_APPLYCODE = "APPLYCODE"; // 申购代码
	
	private final String KEY_EXCHANGECODE = "EXCHANGECODE"; // 市场
	private final String KEY_ID = "ID"; // id
	
	/**
	 * mGoodsCode stays null unless the exchange column is 101 or 105; unmatched columns leave the
	 * other fields null.
	 */
	public static class StockInfo {
		public String mGoodsName;
		public String mGoodsCode;
		public String mApplyCode;
		
		public String mId;
	}
	
	/**
	 * 构造函数
	 */
	public NewStockOneYearJson() {
		super();
	}
	
	@Override
	public void parseJsonData(String jsonString) {
		if (jsonString != null) {
			try {
				JSONObject jsReturn = new JSONObject(jsonString);

				JSONArray jsFields = jsReturn.getJSONArray(KEY_FIELD);

				List<String> lstKeys = new ArrayList<String>();
				for (int i = 0; i < jsFields.length(); ++i) {
					String field = jsFields.getString(i);
					lstKeys.add(field);
				}

				JSONArray jsRecords = jsReturn.getJSONArray(KEY_RECORD);
				// Cleared only after both Field and Record were found, so a response missing
				// either keeps the earlier list.
				mLstStockInfos.clear();
				for (int i = 0; i < jsRecords.length(); ++i) {
					JSONArray jsRecord = jsRecords.getJSONArray(i);
					StockInfo stockInfo = new StockInfo();
					
					String goodsCode = "";
					String goodsType = "";

					for (int j = 0; j < lstKeys.size(); ++j) {
						String key = lstKeys.get(j);
						// A record shorter than Field throws here and ends the parse, keeping the
						// rows added so far.
						String val = jsRecord.getString(j);

						if (KEY_SECUABBR.equals(key)) {
							stockInfo.mGoodsName = val;
						} else if (KEY_TRADINGCODE.equals(key)) {
							goodsCode = val;
						} else if (KEY_EXCHANGECODE.equals(key)) {
							goodsType = val;
						} else if (KEY_APPLYCODE.equals(key)) {
							stockInfo.mApplyCode = val;
						}  else if (KEY_ID.equals(key)) {
							stockInfo.mId = val;
						}
					}
					
					// 证券代码前加字头
					if (NewStockDetailJson.S_GOODSTYPE_SH.equals(goodsType)) stockInfo.mGoodsCode = "SH" + goodsCode;
					if (NewStockDetailJson.S_GOODSTYPE_SZ.equals(goodsType)) stockInfo.mGoodsCode = "SZ" + goodsCode;
					
					mLstStockInfos.add(stockInfo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public List<StockInfo> getStockInfos(){
		return mLstStockInfos;
	}
}
