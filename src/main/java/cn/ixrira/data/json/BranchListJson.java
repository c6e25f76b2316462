/*
 * Parses a JSON array of branch records and returns it unchanged through getBranchArr. The
 * constants give the key names that each record is read by.
 */
package cn.ixrira.data.json;

import com.gallenia.libs.network.data.JsonData;

import org.json.JSONArray;
import org.json.JSONException;

public class BranchListJson extends JsonData {
	
	public static final String BRANCH_ID = "BranchCode";			//营业部id
	public static final String BRANCH_LATITUDE = "Latitude";		//营业部坐标latitude
	public static final String BRANCH_LONGTITUDE = "Longitude";		//营业部坐标longitude
	public static final String BRANCH_ADDRESS = "Address";			//营业部地址
	public static final String BRANCH_NAME = "Name";				//营业部名称
	public static final String BRANCH_PROVINCE = "Province";		//省份
	public static final String BRANCH_CITY = "City";				//城市
	public static final String BRANCH_TEL = "TelNmuber";			//营业部电话
	
	public static final String BRANCH_DISTANCE = "distance";			//营业部距离(米)
	public static final String BRANCH_DISTANCE_DESC = "distanceDesc";	//营业部距离描述
	
	/**
	 * Stays null until a parse succeeds. A null input or invalid JSON keeps whatever array an
	 * earlier parse stored.
	 */
	private JSONArray mBranchListArr;
	
	@Override
	public void parseJsonData(String jsonString) {
		if (jsonString != null) {
			try {
				mBranchListArr = new JSONArray(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public JSONArray getBranchArr() {
		return mBranchListArr;
	}
}
