/*
 * Parses a paged live-room result. It stores the "results" array and the paginator's "total", and
 * a static helper gives an entry's createdAt in milliseconds.
 */
package cn.ixrira.data.json;

import com.gallenia.libs.network.data.JsonData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 非正式文本数据
 * 直播室json解析
 *
 */
public class InfoWSLiveJson extends JsonData {

	private static final long serialVersionUID = 1483479133010737973L;
	
	private int mTotalCount = 0;
	private JSONArray mNewsListArray = null;
	
	@Override
	public void parseJsonData(String jsonString) {
		if (jsonString != null) {
			try {			
				JSONObject obj = new JSONObject(jsonString);
				// The array is read first, so a missing "results" skips the total and leaves both
				// fields as they were.
				mNewsListArray = obj.getJSONArray("results");
				mTotalCount = obj.getJSONObject("paginator").getInt("total");
			} catch (JSONException e) {			
				e.printStackTrace();
			}
		}
	}
	
	public JSONArray getNewsListArray() {
		return mNewsListArray;
	}
	
	public int getTotalCount() {
		return mTotalCount;
	}

	/* 获取时间戳 */
	public static long getTimestamp(JSONObject newsObj) {
		// -1 is the result for a missing or non-numeric createdAt. Otherwise the seconds value is
		// multiplied by 1000, so 7 gives 7000.
		long millisecond = -1;
		try {
			millisecond = newsObj.getLong("createdAt") * 1000; // 后台返回时间戳只精确到秒，需要转换为毫秒
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return millisecond;
	}

}
