/*
 * Extracts the "data" array from the response. The field starts as an empty array and stays empty
 * when the input is null or the key is missing.
 */
package cn.ixrira.data.json;

import com.gallenia.libs.network.data.JsonData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockSJMJson extends JsonData {
    
    private JSONArray mDataArray = new JSONArray();
    
    @Override
    public void parseJsonData(String jsonString) {
        if (jsonString == null) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(jsonString);
            mDataArray = obj.getJSONArray("data");
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONArray getDataArr() {
        return mDataArray;
    }
}
