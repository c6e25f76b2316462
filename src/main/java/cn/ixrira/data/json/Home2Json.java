/*
 * Parses a home-screen JSON object into four required arrays and one optional array of feature
 * switches. The getters return the arrays exactly as parsed. isNewNewStockEnabled scans the switch
 * entries for the BasicInfoNewTime key and treats the value "1" as on.
 */
package cn.ixrira.data.json;

import com.gallenia.libs.network.data.JsonData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home2Json extends JsonData {
	public static final String KEY_NEWSTOCK_NEW = "BasicInfoNewTime"; // 新股申购最新

	private JSONArray	mHtHomeAds = null;
	private JSONArray	mHtRecommend = null;
	private JSONArray	mHtNotice = null;
	private JSONArray	mHtInvest = null;
	private JSONArray	mHtEnableds = null;

	@Override
	public void parseJsonData(String jsonString) {
		if (jsonString != null) {
			try {
				// The four arrays are read in order. If one is missing, it and every field after
				// it keep their old values, while the fields before it take the new ones. Every
				// exception type is caught here, not only JSONException.
				JSONObject jsObj = new JSONObject(jsonString);
				
				mHtHomeAds = jsObj.getJSONArray("FirstAppAdsJson");
				mHtRecommend = jsObj.getJSONArray("NewAppAdsJson");
				mHtNotice = jsObj.getJSONArray("AnnounceJson");
				mHtInvest = jsObj.getJSONArray("InvestJson");
				// IsEnabled is optional. Without it the switch array keeps its old value (null on
				// a fresh object), and isNewNewStockEnabled returns the caller's default.
				if (jsObj.has("IsEnabled")) {
					mHtEnableds = jsObj.getJSONArray("IsEnabled");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public JSONArray getHtNotice() {
		return mHtNotice;
	}
	
	public JSONArray getHtRecommend() {
		return mHtRecommend;
	}
	
	public JSONArray getHtHomeAds() {
		return mHtHomeAds;
	}
	
	public JSONArray getHtInvest() {
		return mHtInvest;
	}
	
	public boolean isNewNewStockEnabled(boolean defalutVal) {
		boolean newNewStockEnabled = defalutVal;
		
		if (mHtEnableds != null && mHtEnableds.length() > 0) {
			for (int i = 0; i < mHtEnableds.length(); i++) {
				try {
					// A malformed entry is skipped and the loop goes on. If the key appears more
					// than once, the last entry wins: values "1" then "0" give false.
					JSONObject oneEnable = mHtEnableds.getJSONObject(i);
					String key = oneEnable.getString("key");
					String value = oneEnable.getString("value");
					
					if (KEY_NEWSTOCK_NEW.equals(key)) {
						newNewStockEnabled = "1".equals(value);
					}					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return newNewStockEnabled;
	}
}
