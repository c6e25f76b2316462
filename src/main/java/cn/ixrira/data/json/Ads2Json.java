/*
 * Parses a JSON array of ad entries into AdsInfo2Model objects that getAdsInfos returns.
 * parseJsonData reads four required string fields from each element and appends one model per
 * element. The list is created with the object, so a second parse adds to the earlier results
 * instead of replacing them.
 */
package cn.ixrira.data.json;

import cn.ixrira.data.model.AdsInfo2Model;

import com.gallenia.libs.network.data.JsonData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ads2Json extends JsonData {
	private List<AdsInfo2Model> mLstInfos =  new ArrayList<AdsInfo2Model>();
	
	@Override
	public void parseJsonData(String jsonString) {
		if (jsonString != null) {
			// A null string leaves the list unchanged. If an element lacks a field, the
			// JSONException ends the loop, and the elements parsed before it stay in the list.
			try {
				JSONArray arr = new JSONArray(jsonString);
				
				for (int i = 0; i < arr.length(); i++) {
					JSONObject oneObj = arr.getJSONObject(i);
					String imgUrl    = oneObj.getString("ImageUrl");
					String linkUrl   = oneObj.getString("LinkUrl");
					String id = oneObj.getString("Id");
					String adsTypeCode = oneObj.getString("AdsTypeCode");
					
					AdsInfo2Model model = new AdsInfo2Model();
					model.mAdsId = id;
					model.mAdsImgUrl = imgUrl;
					model.mAdsLinkUrl = linkUrl;
					model.mAdsTypeCode = adsTypeCode;
					
					mLstInfos.add(model);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public List<AdsInfo2Model> getAdsInfos() {
		return mLstInfos;
	}
}
