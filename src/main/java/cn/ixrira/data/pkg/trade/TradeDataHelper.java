package cn.ixrira.data.pkg.trade;

import cn.ixrira.data.NameValueGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds tabular trade results as a list of rows, each a map from column name to value, together
 * with response codes, paging counters and extra key-value data. parseFrom builds rows from a JSON
 * header array and a JSON array of row arrays; toHeadArray and toDataArray turn the rows back into
 * that shape, with column order taken from the first row's keys. Typed setters store values as
 * strings and typed getters parse them back. setExtendData parses a '|'-separated list of
 * key*value items into a JSONObject kept beside the raw text.
 */
public class TradeDataHelper {
	/**
	 * Row order matters: index arguments of get and set refer to positions in this list, and
	 * getKeys reads only row 0.
	 */
	private List<Map<String, Object>> mLstData = new ArrayList<Map<String, Object>>();
	private boolean mHasMoreData = false;
	private int mFuncId = 0;
	/**
	 * Both codes stay -1 until their setters run.
	 */
	private int mResponseCode = -1;
	private String mResponseMsg = null;
	private int mResultCode = -1;
	private String mResultMsg = null;
	private int mStartPosition = 0;
	private String mExtendData = null;
	private JSONObject mExtendJSONObject = null;
	private int mTotalCount = 0;
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();
	private List<NameValueGroup> mLstGroups = new ArrayList<NameValueGroup>();

	private TradeDataHelper() {
	}

	private TradeDataHelper(JSONArray head, JSONArray data, boolean hasMoreData) {

		mHasMoreData = hasMoreData;

		mLstData.clear();

		// A null or empty data array yields no rows; head is read only when data has rows.
		if (data == null || data.length() <= 0) {

			return;
		}

		int rows = data.length();

		for (int i = 0; i < rows; i++) {

			try {

				Map<String, Object> map = new HashMap<String, Object>();
				JSONArray oneRow = data.getJSONArray(i);

				for (int j = 0; j < oneRow.length(); j++) {

					// Each cell is keyed by the header name at the same column, so a repeated
					// header name keeps the later cell. If a row is longer than head, the
					// JSONException drops the whole row, because the map is added only after every
					// cell is read.
					map.put(head.getString(j), oneRow.getString(j));

				}

				mLstData.add(map);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	public static TradeDataHelper parseFrom(JSONArray head, JSONArray data, boolean hasMoreData) {

		return new TradeDataHelper(head, data, hasMoreData);

	}

	public static TradeDataHelper create() {

		return new TradeDataHelper();
	}

	/**
	 * 获得指定键的对象值
	 * 
	 * @param index
	 * @param key
	 * @param defVal
	 * @return
	 */
	public Object get(int index, String key, Object defVal) {
		// Throws IndexOutOfBoundsException for an index outside the rows. The default is used only
		// when the key is absent, not when the key maps to null.
		Map<String, Object> map = mLstData.get(index);
		return map.containsKey(key) ? map.get(key) : defVal;
	}

	/**
	 * 设置指定键对象值
	 * 
	 * @param index
	 * @param key
	 * @param val
	 */
	public void set(int index, String key, Object val) {

		int size = getRowCount();

		// An index inside the rows updates that row; otherwise a new one-key row is inserted at
		// index, which works only when index equals the size. With 3 rows, set(3, ...) appends and
		// set(5, ...) throws IndexOutOfBoundsException.
		if (index >= 0 && index <= size - 1) {
			Map<String, Object> map = mLstData.get(index);
			// Values are stored through String.valueOf, so a null Object becomes the text "null".
			map.put(key, String.valueOf(val));
		} else {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(key, String.valueOf(val));
			mLstData.add(index, map);

		}

	}

	/**
	 * 获得指定键字符串值
	 * 
	 * @param index
	 * @param key
	 * @param defVal
	 * @return
	 */
	public String get(int index, String key, String defVal) {
		Map<String, Object> map = mLstData.get(index);
		return map.containsKey(key) ? String.valueOf(map.get(key)) : defVal;
	}

	/**
	 * 设置指定键字符串值
	 * 
	 * @param index
	 * @param key
	 * @param val
	 */
	public void set(int index, String key, String val) {

		int size = getRowCount();

		if (index >= 0 && index <= size - 1) {
			Map<String, Object> map = mLstData.get(index);
			// Unlike the other setters, this one stores the string as given, so a null stays null;
			// get with a String default then returns "null" through String.valueOf.
			map.put(key, val);
		} else {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(key, val);
			mLstData.add(index, map);

		}

	}

	/**
	 * 设置第一条数据对象值
	 * 
	 * @param key
	 * @param val
	 */
	public void set(String key, String val) {
		set(0, key, val);
	}

	/**
	 * 获得指定键int型值
	 * 
	 * @param index
	 * @param key
	 * @param defVal
	 * @return
	 */
	public int get(int index, String key, int defVal) {
		Map<String, Object> map = mLstData.get(index);
		// The stored text must parse as an integer. A value written by the float or double
		// setters, such as "2.0", throws NumberFormatException here.
		return map.containsKey(key) ? Integer.parseInt(String.valueOf(map.get(key))) : defVal;
	}

	/**
	 * 设置指定键int值
	 * 
	 * @param index
	 * @param key
	 * @param val
	 */
	public void set(int index, String key, int val) {

		int size = getRowCount();

		if (index >= 0 && index <= size - 1) {
			Map<String, Object> map = mLstData.get(index);
			map.put(key, String.valueOf(val));
		} else {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(key, String.valueOf(val));
			mLstData.add(index, map);

		}
	}

	/**
	 * 设置第一行指定键int值
	 * 
	 * @param key
	 * @param val
	 */
	public void set(String key, int val) {
		set(0, key, val);
	}

	/**
	 * 获得指定键float值
	 * 
	 * @param index
	 * @param key
	 * @param defVal
	 * @return
	 */
	public float get(int index, String key, float defVal) {
		Map<String, Object> map = mLstData.get(index);
		return map.containsKey(key) ? Float.parseFloat(String.valueOf(map.get(key))) : defVal;
	}

	/**
	 * 设置指定键float值
	 * 
	 * @param index
	 * @param key
	 * @param val
	 */
	public void set(int index, String key, float val) {

		int size = getRowCount();

		if (index >= 0 && index <= size - 1) {
			Map<String, Object> map = mLstData.get(index);
			map.put(key, String.valueOf(val));
		} else {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(key, String.valueOf(val));
			mLstData.add(index, map);

		}
	}

	public void set(String key, float val) {
		set(0, key, val);
	}

	/**
	 * 获得指定键浮点型值
	 * 
	 * @param index
	 * @param key
	 * @return
	 */
	public double get(int index, String key, double defVal) {
		Map<String, Object> map = mLstData.get(index);
		return map.containsKey(key) ? Double.parseDouble(String.valueOf(map.get(key))) : defVal;
	}

	/**
	 * 设置指定键double值
	 * 
	 * @param index
	 * @param key
	 * @param val
	 */
	public void set(int index, String key, double val) {

		int size = getRowCount();

		if (index >= 0 && index <= size - 1) {
			Map<String, Object> map = mLstData.get(index);
			map.put(key, String.valueOf(val));
		} else {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(key, String.valueOf(val));
			mLstData.add(index, map);

		}
	}

	/**
	 * 设置第一行指定键double值
	 * 
	 * @param key
	 * @param val
	 */
	public void set(String key, double val) {
		set(0, key, val);
	}

	/**
	 * 是否还有更多数据
	 * 
	 * @return
	 */
	public boolean hasMoreData() {

		return mHasMoreData;

	}

	/**
	 * 获取字段名集合
	 * 
	 * @return
	 */
	public List<String> getKeys() {
		List<String> lstKeys = new ArrayList<String>();
		if (mLstData.size() > 0) {
			Map<String, Object> map = mLstData.get(0);
			// Key order follows HashMap iteration and is not fixed; keys that appear only in later
			// rows are not listed.
			Iterator<Entry<String, Object>> iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<java.lang.String, java.lang.Object> entry = iter.next();
				lstKeys.add(entry.getKey());
			}

		}
		return lstKeys;
	}

	/**
	 * 获取数据部分列头
	 * 
	 * @return
	 */
	public JSONArray toHeadArray() {

		List<String> keys = getKeys();

		JSONArray headArr = new JSONArray();

		int size = keys.size();
		for (int i = 0; i < size; i++) {
			headArr.put(keys.get(i));
		}

		return headArr;
	}

	/**
	 * 指定模板列
	 * 
	 * @param headArr
	 * @return
	 */
	public JSONArray toDataArray(JSONArray headArr) {

		JSONArray dataArr = new JSONArray();

		// With no header columns, every row is dropped and an empty array is returned.
		if (headArr == null || headArr.length() <= 0) {
			return dataArr;
		}

		int size = headArr.length();
		int rows = mLstData.size();
		for (int i = 0; i < rows; i++) {
			Map<String, Object> map = mLstData.get(i);
			JSONArray oneRow = new JSONArray();
			for (int j = 0; j < size; j++) {
				try {
					String key = headArr.getString(j);
					// Cells come out in headArr's order; for a row that lacks the key, map.get
					// passes null to put.
					oneRow.put(map.get(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			dataArr.put(oneRow);
		}

		return dataArr;

	}

	/**
	 * 返回数据行数
	 * 
	 * @return
	 */
	public int getRowCount() {
		return mLstData.size();
	}

	/**
	 * 设置功能号
	 * 
	 * @param funcId
	 */
	public void setFuncId(int funcId) {
		mFuncId = funcId;
	}

	/**
	 * 获取功能号
	 * 
	 * @return
	 */
	public int getFuncId() {
		return mFuncId;
	}

	/**
	 * 设置返回代码
	 * 
	 * @param code
	 */
	public void setResponseCode(int code) {
		mResponseCode = code;
	}

	/**
	 * 获得返回代码
	 * 
	 * @return
	 */
	public int getResponseCode() {
		return mResponseCode;
	}

	/**
	 * 设置返回信息
	 * 
	 * @param msg
	 */
	public void setResponseMsg(String msg) {
		mResponseMsg = msg;
	}

	/**
	 * 获得返回信息
	 * 
	 * @return
	 */
	public String getResponseMsg() {
		return mResponseMsg;
	}

	/**
	 * 设置错误数据码
	 * 
	 * @param code
	 */
	public void setResultCode(int code) {
		mResultCode = code;
	}

	/**
	 * 获得错误数据码
	 * 
	 * @return
	 */
	public int getResultCode() {
		return mResultCode;
	}

	/**
	 * 设置错误数据代码描述
	 * 
	 * @param msg
	 */
	public void setResultMsg(String msg) {
		mResultMsg = msg;
	}

	/**
	 * 获得错误数据代码描述
	 * 
	 * @return
	 */
	public String getResultMsg() {
		return mResultMsg;
	}

	/**
	 * 分页启始索引
	 * 
	 * @param pos
	 */
	public void setStartPosition(int pos) {
		mStartPosition = pos;
	}

	/**
	 * 获得分页启始索引
	 * 
	 * @return
	 */
	public int getStartPosition() {
		return mStartPosition;
	}

	/**
	 * 获得数据包对象
	 * 
	 * @return
	 */
	public List<Map<String, Object>> getData() {
		// Returns the live list, so a caller's changes alter this helper's rows and row count.
		return mLstData;
	}

	/**
	 * 添加键值辅助
	 * 
	 * @param pair
	 */
	public void addKVPair(BasicNameValuePair pair) {
		if (pair != null)
			mLstPairs.add(pair);
	}

	/**
	 * 添加数据组辅助
	 * 
	 * @param group
	 */
	public void addKVGroup(NameValueGroup group) {
		if (group != null)
			mLstGroups.add(group);
	}

	/**
	 * 获得键值对象数组
	 * 
	 * @return
	 */
	public List<BasicNameValuePair> getKVPairs() {
		return mLstPairs;
	}

	/**
	 * 获得键值对数据组
	 * 
	 * @return
	 */
	public List<NameValueGroup> getKVGroups() {
		return mLstGroups;
	}

	/**
	 * 设置扩展信息
	 * 
	 * @param extendData
	 */
	public void setExtendData(String extendData) {
		mExtendData = extendData;
		// The parsed object is rebuilt on every call, so the raw text and the JSONObject always
		// match.
		mExtendJSONObject = parseInteractInfo(mExtendData);
	}

	/**
	 * 获取扩展信息
	 * 
	 * @return
	 */
	public String getExtendData() {
		return mExtendData;
	}

	/**
	 * 获得扩展信息JSONObject
	 * 
	 * @return
	 */
	public JSONObject getExtendJSONObject() {
		return mExtendJSONObject;
	}

	public boolean hasExtendData() {
		return mExtendData != null && mExtendData.length() > 0;
	}

	/**
	 * 获取可用资金信息
	 * 
	 * @return
	 */
	public String getExtendUsable() {
		if (mExtendJSONObject == null) {
			return getExtendData();
		} else if (mExtendJSONObject.has("usable")) {
			try {
				return "usable*" + mExtendJSONObject.getString("usable");
			} catch (JSONException e) {
				e.printStackTrace();
				return getExtendData();
			}

		} else {

			return getExtendData();
		}
	}

	/**
	 * 设置总记录数
	 * 
	 * @param totalCount
	 */
	public void setTotalCount(int totalCount) {
		mTotalCount = totalCount;
	}

	/**
	 * 获取总纪录数
	 * 
	 * @return
	 */
	public int getTotalCount() {
		return mTotalCount;
	}

	private JSONObject parseInteractInfo(String extendString) {
		// Null or empty input gives null, while text with no usable items gives an empty object.
		if (extendString == null || extendString.length() == 0)
			return null;
		JSONObject js = new JSONObject();
		try {
			// Items are split on '|' and each item on '*'. The first two parts become key and
			// value, further parts are ignored, and items without '*' are skipped; a later item
			// with the same key replaces an earlier one.
			String[] arrs = extendString.split("\\|");

			for (int i = 0; i < arrs.length; i++) {
				String item = arrs[i];
				if (item == null || item.trim().length() == 0)
					continue;
				String[] keyAndVal = item.split("\\*");

				try {
					if (keyAndVal.length >= 2) {
						js.put(keyAndVal[0], keyAndVal[1]);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			// 出错时保留已解析的部分
		}
		return js;
	}
}
