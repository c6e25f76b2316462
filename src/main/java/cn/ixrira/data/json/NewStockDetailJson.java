/*
 * Parses one new-stock detail response into a market-prefixed security code, the subscription code
 * and a list of allotment-number name/value pairs, keeping the whole parsed object for other
 * lookups. parseJsonData must run before the getters return anything but their initial values.
 */
package cn.ixrira.data.json;

import com.gallenia.libs.network.data.JsonData;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新股详情
 * 
 * 请求结果：“TRADINGCODE”证券代码
 *           “APPLYCODE”申购代码
 *           “EXCHANGECODE”市场类型
 *           “ISSUEALLOTNOON”中签号，名称与值交替排列的数组
 */
public class NewStockDetailJson extends JsonData {

	// serial version uid
	private static final long serialVersionUID = -5456825186306426191L;

	private JSONObject mNewStockDetail = null;
	
	// key定义
	private final String KEY_ZQH = "ISSUEALLOTNOON"; // 中签号
	private final String KEY_GOODSCODE = "TRADINGCODE"; // 证券代码
	/**
	 * Public so other parsers read the same market column; the values 101 and 105 below select the
	 * SH or SZ prefix.
	 */
	public static final String KEY_GOODSTYPE = "EXCHANGECODE"; // 市场类型
	
	// 市场类型定义
	public static final String S_GOODSTYPE_SH = "101"; // 上海
	public static final String S_GOODSTYPE_SZ = "105"; // 深圳
	
	private String mGoodsCode = "";
	
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>(); // 申购号列表
	
	private String mApplyCode = ""; // 申购代码
	
	/**
	 * 构造函数
	 */
	public NewStockDetailJson() {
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
				mNewStockDetail = new JSONObject(jsonString);
				// Each field is read only when present, so a missing key keeps the value from
				// construction or an earlier parse.
				if (mNewStockDetail.has(KEY_GOODSCODE)) mGoodsCode = mNewStockDetail.getString(KEY_GOODSCODE);
				if (mNewStockDetail.has("APPLYCODE")) mApplyCode = mNewStockDetail.getString("APPLYCODE");
				
				String pGoodsType = "";
				if (mNewStockDetail.has(KEY_GOODSTYPE)) pGoodsType = mNewStockDetail.getString(KEY_GOODSTYPE);
				// Example: TRADINGCODE "123456" with EXCHANGECODE "105" yields "SZ123456"; any
				// other or missing market code leaves the code unprefixed.
				if (S_GOODSTYPE_SH.equals(pGoodsType)) mGoodsCode = "SH" + mGoodsCode;
				if (S_GOODSTYPE_SZ.equals(pGoodsType)) mGoodsCode = "SZ" + mGoodsCode;
				
				if (mNewStockDetail.has(KEY_ZQH)) {
					JSONArray jsZQH = mNewStockDetail.getJSONArray(KEY_ZQH);
					mLstPairs.clear();
					int count = jsZQH.length();
					// The array alternates name and value, so pairs = length / 2 with integer
					// division: a length of 5 gives 2 pairs and the fifth element is ignored. The
					// list is cleared only when ISSUEALLOTNOON is present.
					count /= 2;
					for (int i = 0; i < count; ++i) {
						String strName = jsZQH.getString(i * 2);
						String strVal = jsZQH.getString(i * 2 + 1);
						BasicNameValuePair basicPair = new BasicNameValuePair(strName, strVal);
						mLstPairs.add(basicPair);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public JSONObject getNewStockDetail() {
		return mNewStockDetail;
	}
	
	public List<BasicNameValuePair> getZQHList(){
		return this.mLstPairs;
	}
	
	public String getGoodsCode() {
		return this.mGoodsCode;
	}
	
	public String getApplyCode() {
		return this.mApplyCode;
	}
}
