/*
 * Parses one page of the latest news list. It keeps the raw "JsonList" array for the caller to
 * read item by item, along with "TotalCount". The paging accessors return the stored link strings,
 * and hasNextPage tests the next-page string.
 */
package cn.ixrira.data.json;

import com.gallenia.libs.network.data.JsonData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 最新资讯列表信息
 */
public class StockInfoListJson extends JsonData {
	private static final long serialVersionUID = 1483479133010737973L;
	
	private String mPageNext = null;
	private String mPageFirst = null;
	private String mPageLast = null;
	private String mPagePrev = null;
	private JSONArray mInfoListArray = null;
	private String mErrorCode = null;
	private int mTotalCount = 0;
	
	@Override
	public void parseJsonData(String jsonString) {
		if (jsonString == null) {
			return;
		}
		
		try {
			JSONObject obj = new JSONObject(jsonString);
			// The array is read before the count, so a missing JsonList throws first and the count
			// keeps its previous value.
			mInfoListArray = obj.getJSONArray("JsonList");
			mTotalCount = obj.getInt("TotalCount");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public JSONArray getInfoListArray(){
		return mInfoListArray;
	}
	
	public String getNextPage() {
		return mPageNext;
	}
	
	/**
	 * 检查是否有下一页
	 * @return
	 */
	public boolean hasNextPage() {
		// True only for a non-null, non-empty next-page string.
		return mPageNext != null && mPageNext.length() > 0;
	}
	
	public String getFirstPage() {
		return mPageFirst;
	}
	
	public String getLastPage() {
		return mPageLast;
	}
	
	public String getPrevPage() {
		return mPagePrev;
	}
    
    /**
     * 获取资讯总条数
     * @return
     */
    public int getTotalCount(){
        // Stays 0 until a parse succeeds in reading TotalCount.
        return mTotalCount;
    }

}
