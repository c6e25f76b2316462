/*
 * Turns a stock fundamentals object into a two-entry display array of keyName/title pairs: concept
 * sectors first, then a multi-line text of the latest indicators. The parsed object is also kept
 * and is available through getDataObj.
 */
package cn.ixrira.data.json;

import com.gallenia.libs.network.data.JsonData;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockJBMJson extends JsonData {

	private JSONObject mDataObj = null;
	
	JSONArray mDataArr = null;

	@Override
	public void parseJsonData(String jsonString) {
		if (jsonString == null) {
			return;
		}
		try {
			mDataObj = new JSONObject(jsonString);
			
			if(mDataObj != null){
				mDataArr = new JSONArray();
				
				JSONObject keywords = new JSONObject();
				keywords.put("keyName", "【概念题材】");
				// optString gives "" when SectorName is absent, so this first entry is added even
				// without sector data.
				keywords.put("title", mDataObj.optString("SectorName"));
				mDataArr.put(keywords);
				
				JSONObject zbObj = new JSONObject();

				// Per-share values are shown with four decimals (1.5 becomes "1.5000"); total
				// share is divided by 10000 and shown with two, e.g. 123456789 becomes "12345.68".
				DecimalFormat df0 = new DecimalFormat("0.0000");
				DecimalFormat df1 = new DecimalFormat("0.00");
				
				StringBuilder sb = new StringBuilder();
				sb.append("每股收益(元):").append(df0.format(mDataObj.getDouble("BasicEPS"))).append("\n");
				sb.append("每股资本公积金(元):").append(df0.format(mDataObj.getDouble("CaptitalReservePS"))).append("\n");
				sb.append("每股净资产(元):").append(df0.format(mDataObj.getDouble("BVPS"))).append("\n");
				sb.append("总股本(万股):").append(df1.format(mDataObj.getDouble("TotalShare")/10000)).append("\n");
				// Only the part before the first space is kept, and it is split on "/"; for "Y/M/D
				// h:m:s" the label becomes "Y年1-M月".
				String endDate = mDataObj.getString("enddate");
				String[] da = endDate.split(" ");
				String dAndTime = da[0];
				// An enddate without a "/" throws ArrayIndexOutOfBoundsException, which is
				// handled below in the same way as a JSONException.
				String [] dart = dAndTime.split("/");
				String date = dart[0];
				String month = dart[1];
				endDate = date + "年1-"+month+"月";
				sb.append("时期:").append(endDate);
				
				// If any step above throws, mDataArr holds only the sector entry.
				zbObj.put("keyName", "【最新指标】");
				zbObj.put("title", sb.toString());
				
				mDataArr.put(zbObj);
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}
	
	public JSONObject getDataObj() {
		return mDataObj;
	}
	
	public JSONArray getDataArr() {
		return mDataArr;
	}
}
