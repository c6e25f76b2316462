/*
 * Keeps an ordered watchlist of goods codes with a separate code-to-name map, plus the last sort
 * column, rank mode, account, login type and import state. The code list is wrapped with
 * Collections.synchronizedList and the names are kept in a ConcurrentHashMap. The same state can
 * be written to and read from a GlobalDBHelper store through save and load, or a JSONObject
 * through toJson and fromJson, both using the same key names. Names are written out only for codes
 * still in the list.
 */
package cn.ixrira.data;

import android.content.Context;

import com.gallenia.libs.db.GlobalDBHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自选股
 */
public class BaseOptionalInfo { // 股票列表类

	/**
	 * These keys name entries both in the GlobalDBHelper store and in the JSON produced by toJson.
	 */
	public final String KEY_LAST_SORTTYPE = "key_last_sorttype";// 最后的排序列
	public final String KEY_LAST_RANKTYPE = "key_last_ranktype";// 最后排序方式
	public final String KEY_CODENAMES = "key_codenames";// 代码-名称对
	public final String KEY_OPTIONAL_GOODSCODES = "optional_key_goodscodes";// 保存的code集
	private final String KEY_ACCOUNT = "key_account";// 当前用户
	private final String KEY_LOGINTYPE = "key_logintype";// 登录类型
	private final String KEY_HAS_IMPORT = "key_has_import";// 是否已经有导入数据
	private final String KEY_LAST_IMPORT_DATE = "key_last_import_date";// 最后一次导入的时间

	/**
	 * Each single call on this list is synchronized. Order matters: it is the watchlist order that
	 * gets saved.
	 */
	protected List<String> mLstGoodsCodes = Collections // 代码list
			.synchronizedList(new ArrayList<String>()); // 线程安全

	/**
	 * -1 is the default; load and fromJson keep it when the stored value is absent.
	 */
	protected int mLastSortType = -1;// 最后的排序列
	protected int mLastRankType = 0; // 最后排序方式
	protected String mAccount = ""; // 账号
	protected ConcurrentHashMap<String, String> mMapCodeNames = new ConcurrentHashMap<String, String>(); // 代码-名称对

	protected boolean mHasImport = false;

	protected String mLastImportDate = "";

	protected int mLoginType = 0;// 登录类型

	public int getLastSortType() {
		return this.mLastSortType;
	}

	public void setLastSortType(int sortType) {
		this.mLastSortType = sortType;
	}

	public int getLastRankType() {
		return this.mLastRankType;
	}

	public void setLastRankType(int rankType) {
		this.mLastRankType = rankType;
	}

	// 添加自选股
	public boolean addGoods(String goodsCode, String name) {
		// Inserts at index 0. Example: [A, B] plus C gives [C, A, B].
		return addGoods(0, goodsCode, name);
	}

	public boolean addGoods(Goods g) {
		return addGoods(g.getGoodsCode(), g.getGoodsName());
	}

	/**
	 * Appends at the end instead. Example: [A, B] plus C gives [A, B, C]. A code already listed
	 * returns false and its name is not updated.
	 */
	public boolean addGoodsFromNet(String gCode, String gName) {
		if (mLstGoodsCodes.contains(gCode)) {
			return false;
		}
		// 代码 名称
		mLstGoodsCodes.add(gCode);
		mMapCodeNames.put(gCode, gName);
		return true;
	}

	// 在指定位置增加自选股 可以用于排序
	public boolean addGoods(int index, String gCode, String gName) {
		// A duplicate returns false before anything changes. Otherwise index must be between 0 and
		// size, or ArrayList.add throws IndexOutOfBoundsException.
		if (mLstGoodsCodes.contains(gCode)) {
			return false;
		}
		mLstGoodsCodes.add(index, gCode);
		mMapCodeNames.put(gCode, gName);
		return true;
	}

	public boolean addGoods(int index, Goods g) {
		return addGoods(index, g.getGoodsCode(), g.getGoodsName());
	}

	public List<String> getGoodsCodeList() {
		return mLstGoodsCodes;
	}

	public String getGoodsName(String gCode) {
		if (mMapCodeNames.containsKey(gCode)) {
			return mMapCodeNames.get(gCode);
		}
		// A missing code gives an empty string rather than null.
		return ""; // 不存在返回空
	}

	public void setGoodsName(String gCode, String gName) {
		// ConcurrentHashMap throws NullPointerException for a null code or name.
		mMapCodeNames.put(gCode, gName);
	}

	// 添加整个集合到自选股 并非加在前面
	public void addAll(List<String> goodsCodes) {
		// Appends the codes without a duplicate check and records no names for them.
		mLstGoodsCodes.addAll(goodsCodes);
	}

	// 是否含有某个自选股
	public boolean hasGoods(String goodCode) {
		return mLstGoodsCodes.contains(goodCode);
	}

	public boolean hasGoods(Goods g) {
		return hasGoods(g.getGoodsCode());
	}

	// 删除自选股
	public boolean delGoods(String goodCode) {
		// Removes only the first occurrence from the code list; the name stays in mMapCodeNames.
		if (hasGoods(goodCode)) {
			int index = mLstGoodsCodes.indexOf(goodCode);
			if (index >= 0) {
				mLstGoodsCodes.remove(index);
				return true;
			}
		}

		return false;
	}

	public boolean delGoods(Goods g) {
		return delGoods(g.getGoodsCode());
	}

	/* 得到自选股数 */
	public int getGoodsCount() {
		return mLstGoodsCodes.size();
	}

	/* 清空自选股 */
	public void clearOptionals() {
		// Only codes are cleared. save writes names just for listed codes, so the leftover names
		// are not persisted.
		mLstGoodsCodes.clear();
	}

	public void setHasImport(boolean hasImport) {
		this.mHasImport = hasImport;
	}

	public boolean hasImport() {
		return mHasImport;
	}

	public void setLastImportDate(String lastImportDate) {
		this.mLastImportDate = lastImportDate;
	}

	public String getLastImportDate() {
		return this.mLastImportDate;
	}

	/**
	 * 保存到本地
	 */
	public void save(Context context, GlobalDBHelper globalDBHelper) {
		// An empty list removes the stored key instead of writing an empty array, so a later load
		// reads null and leaves the list empty.
		int size = mLstGoodsCodes.size();
		if (size == 0) {
			globalDBHelper.remove(KEY_OPTIONAL_GOODSCODES);
		} else {
			String[] codeArray = new String[size];
			for (int i = 0; i < size; i++) {
				codeArray[i] = mLstGoodsCodes.get(i);
			}
			globalDBHelper.setStringArray(KEY_OPTIONAL_GOODSCODES, codeArray);
		}

		// 保存code-name对
		JSONArray jsArr = new JSONArray();
		// A code with no stored name gets "", so every listed code produces exactly one pair.
		for (int i = 0; i < mLstGoodsCodes.size(); i++) {
			String code = mLstGoodsCodes.get(i);
			String value = "";
			if (mMapCodeNames.containsKey(code)) {
				value = mMapCodeNames.get(code);
			}
			if (value == null) {
				value = "";
			}
			JSONObject js = new JSONObject();
			try {
				js.put("goodscode", code);
				js.put("goodsname", value);
				jsArr.put(js);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The scalar fields follow the pairs, each under its own key.
		globalDBHelper.setString(KEY_CODENAMES, jsArr.toString());
		globalDBHelper.setInt(KEY_LAST_RANKTYPE, mLastRankType);
		globalDBHelper.setInt(KEY_LAST_SORTTYPE, mLastSortType);
		globalDBHelper.setString(KEY_ACCOUNT, mAccount);
		globalDBHelper.setInt(KEY_LOGINTYPE, mLoginType);
		globalDBHelper.setBoolean(KEY_HAS_IMPORT, mHasImport);
		globalDBHelper.setString(KEY_LAST_IMPORT_DATE, mLastImportDate);
	}

	/**
	 * 从本地加载
	 */
	public void load(Context context, GlobalDBHelper globalDBHelper) {
		// The code list is rebuilt from scratch, but the name map is not cleared: loaded pairs
		// overwrite existing names by code, and other names remain.
		mLstGoodsCodes.clear();
		String[] goodsCodeS = globalDBHelper.getStringArray(
				KEY_OPTIONAL_GOODSCODES, null);// 获取数组
		if (goodsCodeS != null) { // 获取code值
			for (int i = 0; i < goodsCodeS.length; i++) {
				mLstGoodsCodes.add(goodsCodeS[i]);
			}
		}

		// 还原code-name对
		String codeNames = globalDBHelper.getString(KEY_CODENAMES, null);
		if (codeNames != null) {
			JSONArray jsArr;
			try {
				jsArr = new JSONArray(codeNames);
				int length = jsArr.length();
				for (int i = 0; i < length; i++) {
					JSONObject obj = jsArr.getJSONObject(i);
					String key = obj.getString("goodscode");
					String value = obj.getString("goodsname");
					mMapCodeNames.put(key, value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Current field values act as fallbacks. For example, a fresh store leaves mLastSortType
		// at -1.
		this.mLastRankType = globalDBHelper.getInt(KEY_LAST_RANKTYPE,
				mLastRankType);
		this.mLastSortType = globalDBHelper.getInt(KEY_LAST_SORTTYPE,
				mLastSortType);
		this.mAccount = globalDBHelper.getString(KEY_ACCOUNT, mAccount);
		this.mLoginType = globalDBHelper.getInt(KEY_LOGINTYPE, mLoginType);
		this.mHasImport = globalDBHelper.getBoolean(KEY_HAS_IMPORT, mHasImport);
		this.mLastImportDate = globalDBHelper.getString(KEY_LAST_IMPORT_DATE,
				mLastImportDate);
	}

	// 设置当前用户
	public void setAccount(String account) {
		mAccount = account;
	}

	public String getAccount() {
		return mAccount;
	}

	public boolean hasAccount() {
		// True only for a non-null, non-empty account.
		return getAccount() != null && getAccount().length() > 0;
	}

	// 与json互相转换

	public void fromJson(JSONObject json) {
		// Both collections are cleared first, then keys are read in order. A missing key throws,
		// which is caught, so the later fields are skipped. Example: without KEY_HAS_IMPORT, the
		// account through the import date are set, but the code list and names stay empty and
		// mHasImport keeps its old value.
		mMapCodeNames.clear();
		mLstGoodsCodes.clear();
		try {
			mAccount = json.getString(KEY_ACCOUNT);
			mLastRankType = json.getInt(KEY_LAST_RANKTYPE);
			mLastSortType = json.getInt(KEY_LAST_SORTTYPE);
			mLoginType = json.getInt(KEY_LOGINTYPE);
			mLastImportDate = json.getString(KEY_LAST_IMPORT_DATE);
			mHasImport = json.getBoolean(KEY_HAS_IMPORT);
			JSONArray codeArr = json.getJSONArray(KEY_OPTIONAL_GOODSCODES);
			int len = codeArr.length();
			for (int i = 0; i < len; i++) {
				mLstGoodsCodes.add(codeArr.getString(i));
			}
			codeArr = json.getJSONArray(KEY_CODENAMES);
			len = codeArr.length();
			for (int i = 0; i < len; i++) {
				JSONObject obj = codeArr.getJSONObject(i);
				String key = obj.getString("goodscode");
				String value = obj.getString("goodsname");
				mMapCodeNames.put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public JSONObject toJson() {
		// Writes the same keys fromJson reads, so the output can be read back with fromJson.
		JSONObject json = new JSONObject();
		try {
			json.put(KEY_ACCOUNT, mAccount);
			json.put(KEY_LAST_RANKTYPE, mLastRankType);
			json.put(KEY_LAST_SORTTYPE, mLastSortType);
			json.put(KEY_LOGINTYPE, mLoginType);
			json.put(KEY_LAST_IMPORT_DATE, mLastImportDate);
			json.put(KEY_HAS_IMPORT, mHasImport);
			JSONArray codeArr = new JSONArray();
			for (int i = 0; i < mLstGoodsCodes.size(); i++) {
				String code = mLstGoodsCodes.get(i);
				codeArr.put(code);
			}
			json.put(KEY_OPTIONAL_GOODSCODES, codeArr);

			// 保存code-name对
			JSONArray jsArr = new JSONArray();
			for (int i = 0; i < mLstGoodsCodes.size(); i++) {
				String code = mLstGoodsCodes.get(i);
				String value = "";
				if (mMapCodeNames.containsKey(code)) {
					value = mMapCodeNames.get(code);
				}
				if (value == null) {
					value = "";
				}
				JSONObject js = new JSONObject();
				// A failure on one pair is caught here, so the other pairs are still written.
				try {
					js.put("goodscode", code);
					js.put("goodsname", value);
					jsArr.put(js);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			json.put(KEY_CODENAMES, jsArr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	public int getLoginType() {
		return mLoginType;
	}

	public void setLoginType(int loginType) {
		this.mLoginType = loginType;
	}

}
