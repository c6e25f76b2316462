/*
 * Holds one function entry's display and link attributes, filled either through the setters or by
 * updateFromJson from a JSON object whose keys are the KEY_ constants. When that object carries a
 * funMap array, the entry keeps only the child ids. Each child object is passed to the Function
 * that FunctionFactory.getInstance().createFunction returns for its id, and that Function is
 * updated from it, so nested arrays are parsed recursively. The static helpers classify function
 * ids by comparing them with the ID_ constants. getFuncDefaultImg turns the id into a drawable
 * resource name, with a fixed fallback icon.
 */
package cn.ixrira.data;

import android.content.Context;

import com.android.haitong.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能选项
 *
 */
public class Function {
	/**
	 * JSON keys read by updateFromJson; KEY_FUNCID is read only from the elements of the
	 * KEY_SUBFUNCS array, not from the entry itself.
	 */
	public static final String KEY_ISPARENTFUNC = "isfather";
	public static final String KEY_FUNCTITLE = "ftitle";
	public static final String KEY_FUNCSHORTTITLE = "shorttitle";
	public static final String KEY_FUNCNAME = "funname";
	public static final String KEY_FUNCID = "funid";
	public static final String KEY_FUNCIMGURL = "imgurl";
	public static final String KEY_FUNCTYPE = "linktype";
	public static final String KEY_FUNCLINKURL = "linkurl";
	public static final String KEY_SUBFUNCS = "funMap";
	public static final String KEY_FUNCAPPPKG = "sgamer";
	public static final String KEY_COMPVERSION = "compversion";

	/**
	 * Compared against the linktype value by isCS and isBS; any other value, or null, makes both
	 * return false.
	 */
	public static final String TYPE_CS = "CS";
	public static final String TYPE_BS = "BS";

	/**
	 * Function ids kept as strings, so every check against them uses equals on the id string
	 * rather than a numeric comparison.
	 */
	public static final String ID_10001 = "10001";
	public static final String ID_10002 = "10002";
	public static final String ID_10003 = "10003";
	public static final String ID_10004 = "10004";
	public static final String ID_10005 = "10005";
	public static final String ID_10006 = "10006";
	public static final String ID_10007 = "10007";
	public static final String ID_10008 = "10008";
	public static final String ID_10009 = "10009";
	public static final String ID_10010 = "10010";
	public static final String ID_10011 = "10011";
	public static final String ID_10012 = "10012";
	public static final String ID_10013 = "10013";
	public static final String ID_10014 = "10014";
	public static final String ID_10015 = "10015";
	public static final String ID_10016 = "10016";
	public static final String ID_10017 = "10017";
	public static final String ID_10018 = "10018";

	public static final String ID_20001 = "20001";
	public static final String ID_20002 = "20002";
	public static final String ID_20003 = "20003";
	public static final String ID_20004 = "20004";
	public static final String ID_20005 = "20005";
	public static final String ID_20006 = "20006";
	public static final String ID_20007 = "20007";
	public static final String ID_20008 = "20008";
	public static final String ID_20009 = "20009";
	public static final String ID_20010 = "20010";
	public static final String ID_20011 = "20011";
	public static final String ID_20012 = "20012";
	public static final String ID_20013 = "20013";
	public static final String ID_20014 = "20014";
	public static final String ID_20015 = "20015";
	public static final String ID_20016 = "20016";
	public static final String ID_20017 = "20017";
	public static final String ID_20018 = "20018";
	
	public static final String ID_20100 = "20100";
	public static final String ID_20101 = "20101";
	public static final String ID_20102 = "20102";
	
	public static final String ID_21001 = "21001";
	public static final String ID_21002 = "21002";
	public static final String ID_21003 = "21003";
	public static final String ID_21004 = "21004";
	public static final String ID_21005 = "21005";
	public static final String ID_21006 = "21006";
	public static final String ID_21007 = "21007";
	public static final String ID_21008 = "21008";
	public static final String ID_21009 = "21009";
	public static final String ID_21010 = "21010";
	public static final String ID_21011 = "21011";
	public static final String ID_21012 = "21012";
	public static final String ID_21013 = "21013";
	public static final String ID_21014 = "21014";
	public static final String ID_21015 = "21015";
	public static final String ID_21016 = "21016";
	public static final String ID_21017 = "21017";
	public static final String ID_21018 = "21018";
	public static final String ID_21019 = "21019";
	public static final String ID_21020 = "21020";
	public static final String ID_21021 = "21021";
	public static final String ID_21022 = "21022";
	public static final String ID_21023 = "21023";
	public static final String ID_21024 = "21024";
	public static final String ID_21025 = "21025";
	public static final String ID_21026 = "21026";
	public static final String ID_21027 = "21027";
	public static final String ID_21028 = "21028";
	public static final String ID_21029 = "21029";
	public static final String ID_21030 = "21030";
	public static final String ID_21031 = "21031";
	public static final String ID_21032 = "21032";
	public static final String ID_21033 = "21033";
	public static final String ID_21034 = "21034";
	public static final String ID_21035 = "21035";
	public static final String ID_21036 = "21036";
	public static final String ID_21037 = "21037";
	public static final String ID_21038 = "21038";
	public static final String ID_21039 = "21039";
	public static final String ID_21040 = "21040";
	public static final String ID_21041 = "21041";
	public static final String ID_21042 = "21042";
	public static final String ID_21043 = "21043";
	public static final String ID_21044 = "21044";
	public static final String ID_21045 = "21045";
	public static final String ID_21046 = "21046";
	public static final String ID_21047 = "21047";
	public static final String ID_21048 = "21048";
	public static final String ID_21049 = "21049";
	public static final String ID_21050 = "21050";
	public static final String ID_21051 = "21051";
	public static final String ID_21052 = "21052";
	public static final String ID_21053 = "21053";
	public static final String ID_21054 = "21054";
	public static final String ID_21055 = "21055";
	public static final String ID_21056 = "21056";
	public static final String ID_21057 = "21057";
	public static final String ID_21058 = "21058";
	public static final String ID_21059 = "21059";
	public static final String ID_21060 = "21060";
	public static final String ID_21061 = "21061";
	public static final String ID_21062 = "21062";
	public static final String ID_21063 = "21063";
	public static final String ID_21064 = "21064";
	public static final String ID_21065 = "21065";
	public static final String ID_21066 = "21066";
	public static final String ID_21067 = "21067";
	public static final String ID_21068 = "21068";
	public static final String ID_21069 = "21069";
	public static final String ID_21070 = "21070";
	public static final String ID_21071 = "21071";
	public static final String ID_21072 = "21072";
	public static final String ID_21073 = "21073";
	public static final String ID_21074 = "21074";
	public static final String ID_21075 = "21075";
	public static final String ID_21076 = "21076";
	public static final String ID_21077 = "21077";
	public static final String ID_21078 = "21078";
	public static final String ID_21079 = "21079";
	public static final String ID_21080 = "21080";
	public static final String ID_21081 = "21081";
	public static final String ID_21082 = "21082";
	public static final String ID_21083 = "21083";
	public static final String ID_21084 = "21084";
	public static final String ID_21085 = "21085";
	public static final String ID_21086 = "21086";
	public static final String ID_21087 = "21087";
	public static final String ID_21088 = "21088";
	public static final String ID_21089 = "21089";
	public static final String ID_21090 = "21090";
	public static final String ID_21091 = "21091";
	public static final String ID_21094 = "21094";
	public static final String ID_21095 = "21095";
	public static final String ID_21096 = "21096";
	public static final String ID_21097 = "21097";
	public static final String ID_21098 = "21098";
	public static final String ID_21099 = "21099";
	public static final String ID_21100 = "21100";
	public static final String ID_21101 = "21101";
	public static final String ID_21102 = "21102";
	public static final String ID_21103 = "21103";
	public static final String ID_21104 = "21104";
	public static final String ID_21105 = "21105";
	public static final String ID_21106 = "21106";
	public static final String ID_21107 = "21107";
	public static final String ID_21108 = "21108";
	public static final String ID_21109 = "21109";
	public static final String ID_21110 = "21110";
	public static final String ID_21111 = "21111";
	public static final String ID_21112 = "21112";
	public static final String ID_21113 = "21113";
	public static final String ID_21114 = "21114";
	public static final String ID_21115 = "21115";
	public static final String ID_21116 = "21116";
	public static final String ID_21117 = "21117";
	public static final String ID_21118 = "21118";
	public static final String ID_21120 = "21120";
	public static final String ID_21121 = "21121";
	public static final String ID_21122 = "21122";
	public static final String ID_21123 = "21123";
	public static final String ID_21130 = "21130";
	public static final String ID_21131 = "21131";
	public static final String ID_21132 = "21132";
	public static final String ID_21140 = "21140";
	public static final String ID_21141 = "21141";
	public static final String ID_21142 = "21142";
	public static final String ID_21143 = "21143";
	public static final String ID_21144 = "21144";
	public static final String ID_21145 = "21145";
	public static final String ID_21146 = "21146";
	public static final String ID_21147 = "21147";
	public static final String ID_21148 = "21148";
	public static final String ID_21149 = "21149";
	public static final String ID_21150 = "21150";
	public static final String ID_21151 = "21151";
	public static final String ID_21152 = "21152";
	public static final String ID_21153 = "21153";
	public static final String ID_21154 = "21154";
	public static final String ID_21155 = "21155";
	public static final String ID_21156 = "21156";
	public static final String ID_21157 = "21157";
	public static final String ID_21158 = "21158";
	public static final String ID_21159 = "21159";
	public static final String ID_21160 = "21160";
	public static final String ID_21161 = "21161";
	public static final String ID_21162 = "21162";
	public static final String ID_21163 = "21163";

	public static final String ID_30001 = "30001";
	public static final String ID_30002 = "30002";
	public static final String ID_30003 = "30003";
	public static final String ID_30004 = "30004";
	public static final String ID_30005 = "30005";
	public static final String ID_30006 = "30006";
	public static final String ID_30007 = "30007";
	
	public static final String ID_80016= "80016";

	private String mFuncType;
	private String mFuncLinkUrl;
	private String mFuncId;
	private String mFuncImgUrl;
	private String mFuncName;
	/**
	 * Stays 0 until a numeric compversion is parsed; isVersion3Up compares against it.
	 */
	private int mFuncVersion;//功能版本号
	private String mFuncTitle;
	private String mFuncShortTitle;//功能短标题
	private String mFuncAppPkg;
	/**
	 * Set only by updateFromJson from the isfather value; there is no setter for it.
	 */
	private boolean mIsParentFunc;
	/**
	 * Holds ids only; the child Function objects themselves are obtained from FunctionFactory in
	 * updateFromJson.
	 */
	private List<String> mLstSubFuncIds;
	/**
	 * 解析下来的json数据
	 */
	private JSONObject mJson;

	/**
	 * 功能是否可以编辑
	 */
	private boolean mEditable;

	/**
	 * 由功能号来构造一个功能
	 *
	 * @param id
	 */
	public Function(String id) {
		// Only the id is set here; every other attribute stays null or zero until updateFromJson
		// or a setter runs. The sub-function list starts empty rather than null, and editable
		// starts as true.
		mFuncType = null;
		mFuncLinkUrl = null;
		mFuncId = id;
		mFuncImgUrl = null;
		mFuncName = null;
		mFuncVersion = 0;
		mFuncTitle = null;
		mFuncShortTitle = null;
		mFuncAppPkg = null;
		mIsParentFunc = false;
		mLstSubFuncIds = new ArrayList<String>();
		mJson = null;
		mEditable = true;
	}

	/**
	 * 设置功能主标题
	 *
	 * @param name
	 */
	public void setFuncName(String name) {
		mFuncName = name;
	}

	/**
	 * 获取功能主标题
	 *
	 * @return
	 */
	public String getFuncName() {
		return mFuncName;
	}

	/**
	 * 设置功能ID
	 *
	 * @param id
	 */
	public void setFuncId(String id) {
		mFuncId = id;
	}

	/**
	 * 获取功能ID
	 *
	 * @return
	 */
	public String getFuncId() {
		return mFuncId;
	}

	/**
	 * 设置功能图片URL
	 *
	 * @param url
	 */
	public void setFuncImgUrl(String url) {
		mFuncImgUrl = url;
	}

	/**
	 * 获取功能图片URL
	 *
	 * @return
	 */
	public String getFuncImgUrl() {
		return mFuncImgUrl;
	}

	/**
	 * 设置功能类型
	 *
	 * @param type
	 */
	public void setFuncType(String type) {
		mFuncType = type;
	}

	/**
	 * 获取功能类型
	 *
	 * @return
	 */
	public String getFuncType() {
		return mFuncType;
	}

	/**
	 * 设置功能链接地址
	 *
	 * @param url
	 */
	public void setFuncLinkUrl(String url) {
		mFuncLinkUrl = url;
	}

	/**
	 * 获取功能链接地址
	 *
	 * @return
	 */
	public String getFuncLinkUrl() {
		return mFuncLinkUrl;
	}

	/**
	 * 获取功能副标题
	 *
	 * @return
	 */
	public String getFuncTitle() {
		return mFuncTitle;
	}

	/**
	 * 设置功能副标题
	 * @param title
	 */
	public void setFuncTitle(String title) {
		mFuncTitle = title;
	}

	/**
	 * 获取功能短标题
	 *
	 * @return
	 */
	public String getFuncShortTitle() {
		return mFuncShortTitle;
	}

	/**
	 * 是否是C/S功能
	 *
	 * @return
	 */
	public boolean isCS() {
		// A null type gives false, because the call is made on the constant rather than on the
		// field.
		return TYPE_CS.equals(mFuncType);
	}

	/**
	 * 是否是B/S功能
	 *
	 * @return
	 */
	public boolean isBS() {
		return TYPE_BS.equals(mFuncType);
	}

	/**
	 * 是否是父功能，即有子功能
	 *
	 * @return 是否是父功能
	 */
	public boolean isParentFunc() {
		return mIsParentFunc;
	}

	/**
	 * 获取功能原始JSon
	 *
	 * @return
	 */
	public JSONObject getJSON() {
		return mJson;
	}

	/**
	 * 获取子功能ID列表
	 * @return
	 */
	public List<String> getSubFuncIds() {
		// Returns the live list, so a caller's changes alter this Function, and a later
		// updateFromJson with funMap clears it.
		return mLstSubFuncIds;
	}

	/**
	 * 功能是否可以编辑
	 * @return
	 */
	public boolean editable() {
		return mEditable;
	}

	/**
	 * 设置功能可否编辑
	 * @param b
	 */
	public void setEditable(boolean b) {
		mEditable = b;
	}

	/**
	 * 根据获得的json更新当前功能
	 *
	 * @param json
	 */
	public void updateFromJson(JSONObject json) {
		// The raw object is stored before parsing, so getJSON returns it even if parsing fails
		// partway. A null argument is stored and then throws NullPointerException at the first has
		// call. Each field is overwritten only when its key is present, so absent keys keep
		// earlier values.
		mJson = json;
		try {
			if (json.has(KEY_FUNCIMGURL)) {
				mFuncImgUrl = json.getString(KEY_FUNCIMGURL);
			}

			if (json.has(KEY_FUNCNAME)) {
				mFuncName = json.getString(KEY_FUNCNAME);
			}

			if (json.has(KEY_FUNCLINKURL)) {
				mFuncLinkUrl = json.getString(KEY_FUNCLINKURL);
			}

			if (json.has(KEY_FUNCTYPE)) {
				mFuncType = json.getString(KEY_FUNCTYPE);
			}
			
			if(json.has(KEY_FUNCTITLE)){
				mFuncTitle = json.getString(KEY_FUNCTITLE);
			}
			
			if(json.has(KEY_FUNCSHORTTITLE)){
				mFuncShortTitle = json.getString(KEY_FUNCSHORTTITLE);
			}

			// Only the exact string "1" marks a parent. Any other value, such as "0" or "true",
			// sets it to false, which also resets an earlier true.
			if(json.has(KEY_ISPARENTFUNC)){
				String val = json.getString(KEY_ISPARENTFUNC);
				mIsParentFunc = "1".equals(val);
			}

			if (json.has(KEY_FUNCAPPPKG)) {
				mFuncAppPkg = json.getString(KEY_FUNCAPPPKG);
			}

			// The inner catch keeps a bad compversion from aborting the rest of the parse. If
			// getInt throws, the version keeps its previous value and parsing moves on to funMap.
			if (json.has(KEY_COMPVERSION)) {
				try {
					mFuncVersion = json.getInt(KEY_COMPVERSION);
				} catch (Exception e) {
				}
			}


			// The id list is cleared only when funMap is present. Each element must be an object
			// with a funid. If one is not, a JSONException leaves the list holding the ids read
			// before it, and the outer catch only prints it.
			if(json.has(KEY_SUBFUNCS)){
				JSONArray jsArr = json.getJSONArray(KEY_SUBFUNCS);
				FunctionFactory factory = FunctionFactory.getInstance();
				
				mLstSubFuncIds.clear();
				for(int i = 0; i < jsArr.length(); i++){
					JSONObject subJson = jsArr.getJSONObject(i);
					String subFuncId = subJson.getString(KEY_FUNCID);
					mLstSubFuncIds.add(subFuncId);
					// The factory's Function for the child id is updated from the element, so a
					// funMap nested inside it is handled by this same method one level deeper.
					Function subFunc = factory.createFunction(subFuncId);
					subFunc.updateFromJson(subJson);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True for a compversion of 3 or more, e.g. 3 gives true and 2 gives false; an entry never
	 * updated with that key has 0 and gives false.
	 */
	public boolean isVersion3Up() {
		return (mFuncVersion >= 3);
	}
	
	/**
	 * 功能是否需要切换交易账号
	 * @return 功能是否需要切换交易账号
	 */
	public static boolean needSwitchAccountType(String funcId){
		// Only three ids qualify; null or any other id returns false.
		if(ID_20006.equals(funcId)
				|| ID_20005.equals(funcId)
				|| ID_20009.equals(funcId)
				){
			return true;
		}
		return false;
	}
	/**
	 * 当前功能是否支持多账号显示
	 * @return
	 */
	public boolean supportMultiAccount(){
		// Uses this entry's own id, which may be null and then gives false.
		return supportMultiAccount(mFuncId);
	}
	
	/**
	 * 功能ID为funcId的功能是否支持多账号显示
	 * @param funcId
	 * @return
	 */
	public static boolean supportMultiAccount(String funcId){
		// Membership test against a fixed set of ids; null or an unlisted id returns false.
		return ID_21023.equals(funcId) 
				|| ID_21024.equals(funcId)
				|| ID_21025.equals(funcId)
				|| ID_21026.equals(funcId)
				|| ID_21027.equals(funcId)
				|| ID_21028.equals(funcId)
				|| ID_21029.equals(funcId)
				|| ID_21030.equals(funcId)
				|| ID_21031.equals(funcId)
				|| ID_21032.equals(funcId)
				|| ID_21033.equals(funcId)
				|| ID_21034.equals(funcId)
				|| ID_21035.equals(funcId)
				|| ID_21053.equals(funcId)
				|| ID_21054.equals(funcId)
				|| ID_21055.equals(funcId)
				
				|| ID_21157.equals(funcId)
				|| ID_21158.equals(funcId)
				|| ID_21159.equals(funcId)
				|| ID_21160.equals(funcId)
				
				|| ID_21163.equals(funcId)
		;
	}

	/**
	 * Looks up a drawable named from the id, e.g. id 21023 gives "icon_func_21023". getIdentifier
	 * returns 0 when no such drawable exists in the app package, and that case falls back to
	 * R.drawable.icon_func_detault.
	 */
	public int getFuncDefaultImg(Context ctx) {
		int resId = ctx.getResources().getIdentifier("icon_func_" + mFuncId,
				"drawable", ctx.getPackageName());
		if (resId == 0) {
			resId = R.drawable.icon_func_detault;
		}
		return resId;
	}
}
