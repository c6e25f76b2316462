/*
 * Builds a login request and applies the server's reply to the shared user record. Callers set the
 * account, type and password fields through the setters before writeReqJsonData puts them into the
 * request object. readRecJsonData later uses those same fields, so the same instance has to carry
 * the request and its reply. It picks user slot 2 when the business type is short selling and slot
 * 1 otherwise. It copies the returned client details, records the login account, rebuilds the
 * securities-account list from a head/data column table, and finally marks the user as logged in.
 */
package cn.ixrira.data.pkg.trade;

import cn.ixrira.data.AbstractUserInfo;
import cn.ixrira.data.LoginAccountInfo;
import cn.ixrira.data.SecAccountInfo;
import cn.ixrira.data.UserInfo;

import com.gallenia.libs.log.Tracer;
import com.gallenia.libs.network.pkg.DataHeadImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginPackage extends TradePackageImpl {

	/**
	 * These five strings go into the request and, after a reply, are copied onto the user record
	 * and the login account entry. Auth type defaults to "1" and the rest default to empty.
	 */
	private String mAccountType = "";//登录账号类型
	private String mAccount = "";//登录账号
	private String mAuthType = "1";//认证类型
	private String mTradePwd = "";//交易密码
	private String mAuthPwd = "";//认证密码
	
	/**
	 * Relogin is only stored and returned through its accessors in this class.
	 */
	private boolean mIsRelogin = false;
	
	
	public UserLoginPackage(DataHeadImpl dataHeadObj) {
		super(dataHeadObj);
	}

	@Override
	public void writeReqJsonData(JSONObject jsObj) {
		try {
			jsObj.put("account_type", mAccountType);
			jsObj.put("login_account", mAccount);
			jsObj.put("trade_pwd", mTradePwd);
			jsObj.put("auth_type", mAuthType);
			jsObj.put("auty_pwd", mAuthPwd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If copying the selected keys fails, jsonData stays empty and an empty request line is
		// logged.
		String jsonData = "";
		try {
			// passwords are kept out of the log
			jsonData = new JSONObject(jsObj, new String[]{"account_type", "login_account", "auth_type"}).toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Tracer.V("ZYL", "请求json:" + jsonData);
	}

	@Override
	public boolean readRecJsonData(String recStr) {
		Tracer.V("ZYL", "返回数据:" + recStr);
		try {
			AbstractUserInfo user = null;
			// The business type chooses which user slot the reply fills: 2 for short selling and 1
			// for everything else.
			if(getBIZType()==TradeHead.BIZTYPE_SHORTSELL){
				user = UserInfo.getInstance().getUser(2);
			}
			else{
				user = UserInfo.getInstance().getUser(1);
			}
			
			// The passwords and auth type come from this request's fields, not from the reply.
			user.setTradePwd(mTradePwd);
			user.setAuthType(mAuthType);
			user.setAuthPwd(mAuthPwd);
			
			String branchNo;
			String clientId;
			String clientName;
			String idNo;
			String idType;
			String idTypeName;
			String account;
			
			JSONObject jsObj = new JSONObject(recStr);

			// Optional reply fields overwrite the user's values only when present, so a missing
			// key keeps the earlier value.
			if (jsObj.has("branch_no")) {
				branchNo = jsObj.getString("branch_no");
				user.setBranchNo(branchNo);
			}

			if (jsObj.has("client_id")) {
				clientId = jsObj.getString("client_id");
				user.setClientId(clientId);
			}

			if (jsObj.has("client_name")) {
				clientName = jsObj.getString("client_name");
				user.setClientName(clientName);
			}
			
			if (jsObj.has("id_no")) {
				idNo = jsObj.getString("id_no");
				user.setIdNo(idNo);
			}
			
			if (jsObj.has("id_type")) {
				idType = jsObj.getString("id_type");
				user.setIdType(idType);
			}
			
			if (jsObj.has("id_type_name")) {
				idTypeName = jsObj.getString("id_type_name");
				user.setIdTypeName(idTypeName);
			}
			
			// The code arrives as a string and goes through parseInt. A non-numeric value throws
			// NumberFormatException, which the JSONException handler below does not catch.
			if (jsObj.has("code")) {
				mCode = Integer.parseInt(jsObj.getString("code"));
			}

			// login_account, msg and head are required. If any of them is absent, getString or
			// getJSONArray throws JSONException, parsing stops there, and the user is never marked
			// as logged in.
			account = jsObj.getString("login_account");
			LoginAccountInfo loginAccount = new LoginAccountInfo();
			loginAccount.setAccount(account);
			loginAccount.setAccountType(mAccountType);
			loginAccount.setAuthType(mAuthType);
			loginAccount.setAuthPwd(mAuthPwd);
			
			// The account is kept in or removed from the saved list according to the user's save
			// setting, and either way it becomes the current login account.
			if(user.isSaveAccount())
				user.addLoginAccount(loginAccount);
			else
				user.delLoginAccount(loginAccount);
			user.setCurrLoginAccount(loginAccount);
			
			if (jsObj.has("login_str")) {
				String loginStr = jsObj.getString("login_str");
				user.setLoginStr(loginStr);
			}

			if (jsObj.has("main_fund_account")) {
				String mainFundAccount = jsObj.getString("main_fund_account");
				user.setMainFundAccount(mainFundAccount);
			}
			
			String msg = jsObj.getString("msg");
			mMsg = msg;

			// Head is read before the old securities accounts are cleared, so a reply without head
			// leaves the existing list untouched.
			JSONArray headArr = jsObj.getJSONArray("head");
			
			// The list is emptied first so that it holds only this reply's rows, and it stays
			// empty if data is absent.
			user.clearSecAccounts();
			
			if (jsObj.has("data")) {
				JSONArray dataArr = jsObj.getJSONArray("data");
				JSONArray oneArr;
				for (int i = 0; i < dataArr.length(); i++) {
					SecAccountInfo secAccountInfo = new SecAccountInfo();
					oneArr = dataArr.getJSONArray(i);
					// Row cells are positional and each one is named by the head entry at the same
					// index. For example, head ["market_code","sec_account"] with row ["1","A123"]
					// sets market code "1" and account "A123". Unknown column names are ignored,
					// and a row longer than head throws JSONException.
					for (int j = 0; j < oneArr.length(); j++) {
						String value = oneArr.getString(j);
						String columnName = headArr.getString(j);
						if ("client_id".equals(columnName))
							secAccountInfo.setClientId(value);
						else if ("sec_account_name".equals(columnName))
							secAccountInfo.setAccountName(value);
						else if ("market_code".equals(columnName))
							secAccountInfo.setMarketCode(value);
						else if ("market_name".equals(columnName))
							secAccountInfo.setMarketName(value);
						else if ("sec_account".equals(columnName))
							secAccountInfo.setAccount(value);
						else if ("fund_account".equals(columnName))
							secAccountInfo.setFundAccount(value);
						else if ("sec_account_type".equals(columnName))
							secAccountInfo.setAccountType(value);
						else if ("main_account_flag".equals(columnName))
							secAccountInfo.setMainAccountFlag(value);
						else if ("seat_no".equals(columnName))
							secAccountInfo.setSeatNo(value);
						else if ("stockholder_rigth".equals(columnName))
							secAccountInfo.setAccountRight(value);
						else if ("usable".equals(columnName))
							secAccountInfo.setUsable(value);
					}
					user.addSecAccount(secAccountInfo);
				}
			}
			
			// This line is reached only when every step above succeeded.
			user.setLogin(true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The method returns true even after a JSON error, leaving any fields already applied to
		// the user.
		return true;
	}

	/**
	 * @param accountType the mAccountType to set
	 */
	public void setAccountType(String accountType) {
		this.mAccountType = accountType;
	}

	/**
	 * @return the mAccountType
	 */
	public String getAccountType() {
		return mAccountType;
	}

	/**
	 * @param account the mAccount to set
	 */
	public void setAccount(String account) {
		this.mAccount = account;
	}

	/**
	 * @return the mAccount
	 */
	public String getAccount() {
		return mAccount;
	}

	/**
	 * @param authType the mAuthType to set
	 */
	public void setAuthType(String authType) {
		this.mAuthType = authType;
	}

	/**
	 * @return the mAuthType
	 */
	public String getAuthType() {
		return mAuthType;
	}
	
	/**
	 * @param pwd the mAuthPwd to set
	 */
	public void setAuthPwd(String pwd) {
		this.mAuthPwd = pwd;
	}
	
	/**
	 * @return the mAuthPwd
	 */
	public String getAuthPwd() {
		return mAuthPwd;
	}	

	/**
	 * @param pwd the mTradePwd to set
	 */
	public void setTradePwd(String pwd) {
		this.mTradePwd = pwd;
	}
	
	/**
	 * @return the mTradePwd
	 */
	public String getTradePwd() {
		return mTradePwd;
	}

	/**
	 * @param isRelogin the isRelogin to set
	 */
	public void setRelogin(boolean isRelogin) {
		this.mIsRelogin = isRelogin;
	}
	
	/**
	 * @return the isRelogin
	 */
	public boolean isRelogin() {
		return mIsRelogin;
	}



}
