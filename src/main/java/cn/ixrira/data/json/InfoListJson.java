/*
 * Parses the first element of a JSON array. Its "data" array becomes the item list. Its "header"
 * object supplies the total size, the page size, and suffix strings for the next, first, last and
 * previous pages. hasNextPage counts only a non-empty next suffix as another page, so a header
 * without "next", or with "", ends paging.
 */
package cn.ixrira.data.json;

import com.gallenia.libs.network.data.JsonData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoListJson extends JsonData {

	private static final long serialVersionUID = 1483479133010737973L;
	
	private int mTotalCount = 0;
	private int mPageSize = 0;
	private String mPageNextSuffix = null;
	private String mPageFirstSuffix = null;
	private String mPageLastSuffix = null;
	private String mPagePrevSuffix = null;
	private JSONArray mInfoListArray = null;
	
	@Override
	public void parseJsonData(String jsonString) {
		if (jsonString != null) {
			try {			
				JSONObject obj = new JSONArray(jsonString).getJSONObject(0);
				// A missing "data" or "header" throws before any header field is read. The header
				// keys themselves are optional, each guarded by has.
				mInfoListArray = obj.getJSONArray("data");
				JSONObject headerObj = obj.getJSONObject("header");
				if (headerObj.has("totalsize")) {
					mTotalCount = headerObj.getInt("totalsize");
				}
				if (headerObj.has("pagesize")) {
					mPageSize = headerObj.getInt("pagesize");
				}
				if (headerObj.has("next")) {
					mPageNextSuffix = headerObj.getString("next");
				}
				if (headerObj.has("first")) {
					mPageFirstSuffix = headerObj.getString("first");
				}				
				if (headerObj.has("last")) {
					mPageLastSuffix = headerObj.getString("last");
				}
				if (headerObj.has("prev")) {
					mPagePrevSuffix = headerObj.getString("prev");
				}
			} catch (JSONException e) {			
				e.printStackTrace();
			}
		}
	}
	
	public JSONArray getInfoListArray() {
		return mInfoListArray;
	}
	
	public String getNextPageSuffix() {
		return mPageNextSuffix;
	}
	
	public boolean hasNextPage() {
		boolean hasNext = mPageNextSuffix != null && mPageNextSuffix.length() > 0;
		return hasNext;
	}
	
	public String getFirstPageSuffix() {
		return mPageFirstSuffix;
	}
	

	public String getLastPageSuffix() {
		return mPageLastSuffix;
	}
}
