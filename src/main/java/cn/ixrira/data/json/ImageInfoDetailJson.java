/*
 * Parses one image-article object by reading seven required string fields in a fixed order.
 * Getters expose the title, create time, content and source.
 */
package cn.ixrira.data.json;

import com.gallenia.libs.network.data.JsonData;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageInfoDetailJson extends JsonData {
	private String mTitle = null;
    private String mCreateTime = null;
    private String mContent = null;
    private String mCreateBy = null;
    private String mId = null;
    private String mSummary = null;
    private String mSource = null;
    
	@Override
	public void parseJsonData(String jsonString) {
		if (jsonString != null) {
			try {
				JSONObject obj = new JSONObject(jsonString);
				// The first missing key throws. That field and all the fields after it stay as
				// they were (null on a fresh object), while the fields before it keep their parsed
				// values.
				mTitle = obj.getString("Title");
				mCreateTime = obj.getString("CreatedDate");
				mContent = obj.getString("Content");
				mCreateBy = obj.getString("CreateBy");
				mId = obj.getString("Id");
				mSummary = obj.getString("Summary");
				mSource = obj.getString("Source");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public String getTitle() {
		return mTitle;
	}

	public String getCreateTime() {
		return mCreateTime;
	}

	public String getContent() {
		return mContent;
	}

	public String getSource(){
		return mSource;
	}
}
