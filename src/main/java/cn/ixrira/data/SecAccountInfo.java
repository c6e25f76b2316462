/*
 * Holds one securities account record as public string fields, each starting empty, with getters
 * and setters, JSON conversion and a short display string. toJson and fromJson use the same eleven
 * keys. equals compares only the account number and account type.
 */
package cn.ixrira.data;

import cn.ixrira.data.pkg.trade.TradeInterface;

import com.gallenia.libs.tangram.form.IObject2String;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 股票账号信息
 * **/
public class SecAccountInfo implements TradeInterface,IObject2String{
	
	/**
	 * 客户号
	 * **/
	public String mClientId = "";
	/**
	 * 账户名
	 * **/
	public String mAccountName = "";
	/**
	 * 所属交易市场代码 
	 * **/
	public String mMarketCode = "";
	/**
	 * 所属交易市场名
	 * **/
	public String mMarketName = "";
	/**
	 * 证券账号
	 * **/
	public String mAccount = "";
	/**
	 * 账号类型
	 * **/
	public String mAccountType = "";
	/**
	 * 资金账号 
	 * **/
	public String mFundAccount = "";
	/**
	 * 主账号标志 
	 * **/
	public String mMainAccountFlag = "";
	/**
	 * 席位号
	 * **/
	public String mSeatNo = "";
	
	/**
	 * 股东权限
	 * */
	public String mAccountRight = "";
	
	/**
	 * 账号可用状态
	 * */
	public String mUsable = "";
	
	public void setClientId(String clientId){
		this.mClientId = clientId;
	}
	public String getClientId(){
		return this.mClientId;
	}
	
	public void setAccountName(String accountName){
		this.mAccountName = accountName;
	}
	public String getAccountName(){
		return this.mAccountName;
	}
	
	public void setAccount(String account){
		this.mAccount = account;
	}
	public String getAccount(){
		return this.mAccount;
	}
	
	public void setAccountType(String type){
		this.mAccountType = type;
	}
	public String getAccountType(){
		return this.mAccountType;
	}
	
	public void setFundAccount(String account){
		this.mFundAccount = account;
	}
	public String getFundAccount(){
		return this.mFundAccount;
	}
	
	public void setMainAccountFlag(String flag){
		this.mMainAccountFlag = flag;
	}
	/**
	 * Only the exact string "1" marks a main account; "0", "" or null give false.
	 */
	public boolean isMainAccount(){
		return "1".equals(this.mMainAccountFlag);
	}
	
	public void setSeatNo(String seatNo){
		this.mSeatNo = seatNo;
	}
	public String getSeatNo(){
		return this.mSeatNo;
	}
	
	public void setMarketCode(String code){
		this.mMarketCode = code;
	}
	public String getMarketCode(){
		return this.mMarketCode;
	}
	
	public void setMarketName(String name){
		this.mMarketName = name;
	}
	public String getMarketName(){
		return this.mMarketName;
	}
	
	public void setAccountRight(String right){
		this.mAccountRight = right;
	}
	public String getAccountRight(){
		return this.mAccountRight;
	}
	
	public void setUsable(String usable){
		this.mUsable = usable;
	}
	
	/**
	 * This overload takes a SecAccountInfo rather than overriding equals(Object), so it runs only
	 * when the argument's static type is SecAccountInfo. It throws if this record's account or
	 * type is null.
	 */
	public boolean equals(SecAccountInfo accountInfo){
		return this.mAccount.equals(accountInfo.getAccount()) && this.mAccountType.equals(accountInfo.getAccountType());
	}
	
	/**************************************以下序列化函数******************************************/
	public JSONObject toJson(){
		JSONObject jsObj = new JSONObject();
		try{
			jsObj.put("client_id", this.mClientId);
			jsObj.put("sec_account_name", this.mAccountName);
			jsObj.put("market_code", this.mMarketCode);
			jsObj.put("market_name", this.mMarketName);
			jsObj.put("sec_account", this.mAccount);
			jsObj.put("sec_account_type", this.mAccountType);
			jsObj.put("fund_account", this.mFundAccount);
			jsObj.put("main_account_flag", this.mMainAccountFlag);
			jsObj.put("seat_no", this.mSeatNo);
			// The key is spelled "stockholder_rigth" here and in fromJson; changing one side alone
			// would stop saved records from reading back.
			jsObj.put("stockholder_rigth", this.mAccountRight);
			jsObj.put("usable", mUsable);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return jsObj;
	}
	
	public void fromJson(JSONObject jsObj){
		try{
			// getString throws on a missing key, and the catch ends the method. Fields read before
			// that point are updated and later ones keep their old values: without "seat_no",
			// mSeatNo, mAccountRight and mUsable stay unchanged.
			this.mClientId = jsObj.getString("client_id");
			this.mAccountName = jsObj.getString("sec_account_name");
			this.mMarketCode = jsObj.getString("market_code");
			this.mMarketName = jsObj.getString("market_name");
			this.mAccount = jsObj.getString("sec_account");
			this.mAccountType = jsObj.getString("sec_account_type");
			this.mFundAccount = jsObj.getString("fund_account");
			this.mMainAccountFlag = jsObj.getString("main_account_flag");
			this.mSeatNo = jsObj.getString("seat_no");
			this.mAccountRight = jsObj.getString("stockholder_rigth");
			this.mUsable = jsObj.getString("usable");
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	/**************************************以上序列化函数******************************************/
	
	@Override
	public String toFormatString() {
		// Joins market name and account with one space, so "X" and "123" give "X 123"; a null part
		// appears as "null".
		return new StringBuilder().append(this.getMarketName()).append(" ").append(this.getAccount()).toString();
	}
   	
}
