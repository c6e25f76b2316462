/*
 * Builds and parses JSON messages that carry an operation on a list of goods codes for an account.
 * writeJSONString joins the codes with commas and places the operation type, account, code string
 * and a fixed class value of 1 in a data array that lines up with a head array of column names.
 * readJSONString works the other way, using the head array to find where each column sits in the
 * data array. Call the setters before writing; after reading, the getters and isError expose the
 * parsed fields.
 */
package cn.ixrira.data.pkg.optional;

import cn.ixrira.data.pkg.sms.SmsPackageImpl;

import com.gallenia.libs.network.pkg.DataHeadImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionalOperatePackage extends SmsPackageImpl {
	
	public static String OPERATE_SELECT = "select";
	public static String OPERATE_UPDATE = "update";
	public static String OPERATE_DELETE = "delete";
	public static String OPERATE_ADD = "add";
	
	private String mCode = "";
	
	private String mMsg = "";
	
	/**
	 * Defaults to the select operation until a setter or a parsed reply replaces it.
	 */
	private String mOperateType = OPERATE_SELECT;
	
	/**
	 * Stays null until setGoodsCodes or readJSONString supplies a list; setGoodsCodes stores the
	 * caller's list object itself, so the caller's later changes show here.
	 */
	private List<String> mLstGoodsCodes = null;
	
	private String mAccount = "";
	
	/**
	 * Filled only by readJSONString; writeJSONString sends 1 for this column whatever this field
	 * holds.
	 */
	private String mOptionalClass = "";
	
	public OptionalOperatePackage(DataHeadImpl head) {
		
		super(head);
	}
	
	@Override
	public boolean readJSONString(String result) {

		try {

			JSONObject jsObj = new JSONObject(result);
			mCode = jsObj.getString("code");
			mMsg = jsObj.getString("msg");
						
			JSONArray headArr = jsObj.getJSONArray("head");
			// Maps each column name to its index, so with head ["opt","cid","codes","cls"] the
			// codes value is read from data index 2, whatever order the reply uses.
			Map<String, Integer> mapHead = new HashMap<String, Integer>();
			for (int i = 0; i < headArr.length(); i++) {
				mapHead.put(headArr.getString(i), i);
			}

			// 操作数据
			JSONArray bodyArr = jsObj.getJSONArray("data");
			
			mOperateType = bodyArr.getString(mapHead.get("opt"));
			mAccount = bodyArr.getString(mapHead.get("cid"));
			mOptionalClass = bodyArr.getString(mapHead.get("cls"));
			
			// Reuses the existing list and clears it, so parsed codes replace earlier ones instead
			// of being appended.
			if (mLstGoodsCodes == null) {
				mLstGoodsCodes = new ArrayList<String>();
			}			
			mLstGoodsCodes.clear();
			// Splits on commas and drops blank pieces, so "a,,b, " yields the two codes a and b;
			// an empty string yields none.
			String[] codeArr = bodyArr.getString(mapHead.get("codes")).split(",");
			for (int i = 0; i < codeArr.length; ++i) {
				String code = codeArr[i];
				if(code!=null && !code.trim().equals("")){
					mLstGoodsCodes.add(code);
				}
			}
						
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * 组建服务器需要的字符串格式
	 */
	@Override
	public String writeJSONString(){
	
		// Joins codes with commas and no trailing separator: [a, b] gives "a,b", and a null or
		// empty list gives an empty string.
		StringBuffer sb = new StringBuffer();
		if(mLstGoodsCodes != null){
			for(int i=0; i<mLstGoodsCodes.size(); ++i){
				sb.append(mLstGoodsCodes.get(i));
				if(i!=mLstGoodsCodes.size()-1){
					sb.append(",");
				}
			}
		}
		
		// The head order opt, cid, codes, cls must match the order of the data values that follow
		// it.
		String str = "{\"funcid\":\"9000\",\"head\":[\"opt\",\"cid\",\"codes\",\"cls\"],"
					+"\"data\":[\""
					+ mOperateType
					+ "\",\""
					+ mAccount
					+ "\",\""
					+ sb.toString()
					+ "\",\"1\"]}";
				
		return str;
	}
	
	public void setOperateType(String operateType){
		mOperateType = operateType;
	}
	
	public String getOperateType(){
		return mOperateType;
	}
	
	public void setGoodsCodes(List<String> codes){
		mLstGoodsCodes = codes;
	}
	
	public void setAccount(String account){
		mAccount = account;
	}

	/**
	 * Any code other than the string 0 counts as an error, including the empty default before a
	 * reply has been read.
	 */
	public boolean isError() {
		return !"0".equals(mCode);
	}
	
	@Override
	public String getMsg(){
		return mMsg;
	}
	
	public List<String> getGoodsCodes(){
		return mLstGoodsCodes;
	}
	
}
