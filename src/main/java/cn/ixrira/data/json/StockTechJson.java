/*
 * Keeps the whole response as a JSONObject for callers to read. It stays null until a parse
 * succeeds, and unparseable text leaves the previous value unchanged.
 */
package cn.ixrira.data.json;

import com.gallenia.libs.network.data.JsonData;

import org.json.JSONException;
import org.json.JSONObject;

public class StockTechJson extends JsonData {
	
	private JSONObject mDataObj = null;

	public JSONObject getDataObj() {
		return mDataObj;
	}

	@Override
	public void parseJsonData(String jsonString) {
		if (jsonString == null) {
			return;
		}
		try {
			mDataObj = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
