/*
 * Parses a notice list response, keeping its TotalCount and the JsonList array of notice objects
 * as received, without per-field parsing.
 */
package cn.ixrira.data.json;

import com.gallenia.libs.network.data.JsonData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公告资料列表
 * 
 * 请求结果
 * {"TotalCount":74348,"JsonList":[{"ID":"ANNNEWS28080","TITLE":"花旗银行关于调整旗下基金费用的公告","ISSUEDATETIME":"2012-07-17 10:08","ISSUEDATE":"20120717","ISSUETIME":"10:08"},{"ID":"ANNNEWS28077","TITLE":"蛇年贺岁公益基金增加花旗股份开放资金分配的公告","ISSUEDATETIME":"2012-07-16 18:40","ISSUEDATE":"20120716","ISSUETIME":"18:40"}]}
 */
public class NoticeListJson extends JsonData {

	// serial version uid
	private static final long serialVersionUID = 1483479133010737973L;
	
	private JSONArray mNoticeListArray = null;
	private int mTotalCount = 0;
	
	/**
	 * 构造函数
	 */
	public NoticeListJson() {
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
				JSONObject jsObj = new JSONObject(jsonString);
				
				// Both TotalCount and JsonList are required; if either is missing the exception is
				// caught and the array keeps its earlier value, which is null before any
				// successful parse.
				mTotalCount = jsObj.getInt("TotalCount");
				
				String jsArrString = jsObj.getString("JsonList");
				// The list is read as text and parsed into a new array, so each parse replaces the
				// array rather than appending to it.
				mNoticeListArray = new JSONArray(jsArrString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public JSONArray getNoticeListArray() {
		return mNoticeListArray;
	}
	
	public int getTotalCount() {
		return mTotalCount;
	}
}
