/*
 * Parses a news detail that arrives either as a plain object or as an array whose first element is
 * that object. It exposes five optional string fields, each set only when its key is present, so a
 * missing key leaves its field null on a fresh object.
 */
package cn.ixrira.data.json;

import com.gallenia.libs.network.data.JsonData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoDetailJson extends JsonData {

	private String mTitle = null;
    private String mTime = null;
    private String mContent = null;
    private String mId = null;
    private String mSource = null;
    
	@Override
	public void parseJsonData(String jsonString) {
		if (jsonString != null) {
			try {
				JSONObject obj;
				// Only a string whose first character is '[' takes the array path. Leading
				// whitespace sends it to the object parser, which then fails and the exception is
				// caught.
				if (jsonString.startsWith("[")) {
					obj = new JSONArray(jsonString).getJSONObject(0);
				} else {
					obj = new JSONObject(jsonString);
				}
				if (obj.has("title")) {
					mTitle = obj.getString("title");
				}
			
				if (obj.has("otime")) {
					mTime = obj.getString("otime");
				}
				
				if(obj.has("content")) {
					mContent = obj.getString("content");
				}
				
				if (obj.has("source")) {
					mSource = obj.getString("source");
				}
				
				if (obj.has("id")) {
					mId = obj.getString("id");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public String getTitle() {
		return mTitle;
	}

	public String getTime() {
		return mTime;
	}

	public String getContent() {
		return mContent;
	}

	public String getId() {
		return mId;
	}

	public String getSource() {
		return mSource;
	}
}
