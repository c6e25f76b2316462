/*
 * Parses a page object that holds a total count and an item list whose JSON array is embedded as a
 * string. Both are exposed through getters.
 */
package cn.ixrira.data.json;

import com.gallenia.libs.network.data.JsonData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageInfoListJson extends JsonData {

	private static final long serialVersionUID = 1483479133010737973L;
	
	private JSONArray mInfoListArray = null;
	private int mTotalCount = 0;
	
	@Override
	public void parseJsonData(String jsonString) {
		if (jsonString != null) {
			try {			
				JSONObject jsObj = new JSONObject(jsonString);
				mTotalCount = jsObj.getInt("TotalCount");				
				// "JsonList" holds the array as text, so it is read as a string and parsed again.
				// If "TotalCount" is missing, the list is never reached.
				String jsArrString = jsObj.getString("JsonList");
				mInfoListArray = new JSONArray(jsArrString);
			} catch (JSONException e) {			
				e.printStackTrace();
			}
		}
	}
	
	public JSONArray getInfoListArray() {
		return mInfoListArray;
	}
	
	public int getTotalCount() {
		return mTotalCount;
	}
	
}
