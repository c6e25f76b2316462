/*
 * Turns a tabular new-stock subscription list, given as a Field array of column names and a Record
 * array of value rows, into a JSONArray of per-row objects keyed by those names, and records
 * TotalCount. The array is rebuilt from scratch on every parse of a non-null string.
 */
package cn.ixrira.data.json;

import com.gallenia.libs.network.data.JsonData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：新股申购一览 
 * 
 * { "IDLE":"申请",
 * 	“ TRADINGCODE” :“ 产品编号(证券代码)”, 
 * 	“ APPLYCODE”:“申购代码”, 
 * 	“ SECUABBR”:“证券名称”, 
 * 	“ ISSUEPRICE”:“发行价格”, 
 * 	“ CAPPLYSHAREPRICE”:“申购价格（涨停）” , 
 * 	“ PEAISSUE”:“发行市盈率”,
 * 	“ BOOKSTARTDATEON”:“申购日期” , 
 * 	“ ISSUESHARE”:“发行总量（万股）” , 
 * 	“ CAPPLYSHARE”:“申购涨停（股）” }
 * 
 * 请求结果实例： 
 * {“TotalCount”:2,"Field":["ID","TRADINGCODE","APPLYCODE","SECUABBR","ISSUEPRICE","CAPPLYSHAREPRICE","PEAISSUE","BOOKSTARTDATEON","ISSUESHARE","CAPPLYSHARE"],"Record":[["6",“ 010106”,"730300",“ 东方财富”," 16.68","16.00",“ 60.1”," 2009-02-05",“16000”,"7000"],["6","010109","730310",“ 理工icp”,“ 20.59”,"18.99",“33.21” ,"2009-02-09",“3300”,"1200"]]}
 */
public class NewStockListJson extends JsonData {

	// serial version uid
	private static final long serialVersionUID = 1483479133010737973L;

	public static final String KEY_ID = "ID"; // id
	public static final String KEY_GOODSCODE = "TRADINGCODE"; // 产品编号(证券代码)
	public static final String KEY_APPLYCODE = "APPLYCODE"; // 申购代码
	public static final String KEY_GOODSNAME = "SECUABBR"; //  证券名称
	public static final String KEY_PRICE = "ISSUEPRICE"; //  发行价格
	public static final String KEY_LIMITUP_MONEY = "CAPPLYSHAREPRICE"; //  申购价格（涨停）
	public static final String KEY_PE = "PEAISSUE"; //  发行市盈率
	public static final String KEY_DATE = "BOOKSTARTDATEON"; //  申购日期
	public static final String KEY_SHARE = "ISSUESHARE"; //  发行总量（万股）
	public static final String KEY_LIMITUP_SHARE = "CAPPLYSHARE"; //  申购涨停（股）
	
	/**
	 * Null until the first parse with a non-null string; afterwards a fresh array on each parse.
	 */
	private JSONArray mNewStockListArray = null;
	private int mTotalCount = 0;
	
	/**
	 * 构造函数
	 */
	public NewStockListJson() {
		super();
	}

	/**
	 * 解析json数据
	 * @param jsonString json数据串
	 */
	@Override
	public void parseJsonData(String jsonString) {
		if (jsonString != null) {
			
			try {
				// Reset before the text is parsed, so invalid JSON or a missing Field or Record
				// leaves an empty array rather than stale rows; a failure midway keeps the rows
				// built so far.
				mNewStockListArray = new JSONArray();
				JSONObject jsObj = new JSONObject(jsonString);
				
				// TotalCount is optional; when absent the previous value, initially 0, is kept.
				if (jsObj.has("TotalCount")) mTotalCount = jsObj.getInt("TotalCount");
				
				JSONArray jsHead = jsObj.getJSONArray("Field");
				List<String> lstHeads = new ArrayList<String>();
				for (int i = 0; i < jsHead.length(); ++i) {
					lstHeads.add( jsHead.getString(i) );
				}
				
				JSONArray jsData = jsObj.getJSONArray("Record");
				for (int i = 0; i < jsData.length(); ++i) {
					JSONArray jsSub = jsData.getJSONArray(i);
					JSONObject jsRow = new JSONObject();
					// The loop runs over the record's own length: a shorter record yields an
					// object without the trailing keys, while a longer one makes lstHeads.get
					// throw IndexOutOfBoundsException, which is not caught here.
					for (int j = 0; j < jsSub.length(); ++j) {
						String key = lstHeads.get(j);
						
						// Every value is stored as a string, so the row ["6","010106",...] becomes
						// {"ID":"6","TRADINGCODE":"010106",...}; a repeated column name keeps the
						// later value.
						jsRow.put(key, jsSub.getString(j));
					}
					mNewStockListArray.put(jsRow);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public JSONArray getNewStockListArray() {
		return mNewStockListArray;
	}
	
	public int getTotalCount() {
		return mTotalCount;
	}
}
