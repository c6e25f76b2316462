/*
 * Reads the first element of a JSON array. Its "data" object holds market lists that getMarketList
 * looks up by key, and the first object of its "header" array holds strings that getMarketName
 * looks up by key. Both getters return null before a successful parse or when the key is missing.
 */
package cn.ixrira.data.json;

import com.gallenia.libs.network.data.JsonData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalMarketJson extends JsonData{

private static final long serialVersionUID = 4688868541008605560L;
	
	private JSONObject mDataObj = null;
	private JSONObject mHeaderObj = null;
	@Override
	public void parseJsonData(String jsonString) {
		if (jsonString != null) {
			try {
				JSONObject obj = new JSONArray(jsonString).getJSONObject(0);
				mDataObj = obj.getJSONObject("data");
				// If "header" is missing, mDataObj is already updated but mHeaderObj keeps its
				// earlier value.
				mHeaderObj = obj.getJSONArray("header").getJSONObject(0);
			} catch (JSONException e) {			
				e.printStackTrace();
			}
		}
	}
	
	public JSONArray getMarketList(String key){
		JSONArray array = null;
		if (mDataObj != null){
			try {
				array = mDataObj.getJSONArray(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return array;
	}
	
	public String getMarketName(String key){
		String s = null;
		if (mHeaderObj != null){
			try {
				s = mHeaderObj.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return s;
	}
}
