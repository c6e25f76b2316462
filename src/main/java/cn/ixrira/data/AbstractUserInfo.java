/*
 * Holds a trading client's session state: identity and account strings, a list of shareholder
 * accounts, a newest-first list of saved login accounts, the current login account and a login
 * flag. The four getSecAccountsFor methods filter the shareholder list by market code and account
 * type into new lists. Subclasses provide save and load. clearLoginData resets session fields and
 * both lists, while the login flag changes only through setLogin and logout.
 */
package cn.ixrira.data;

import android.content.Context;

import cn.ixrira.data.pkg.trade.TradeInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户信息
 *
 */
public abstract class AbstractUserInfo implements TradeInterface {
	// 内部变量
	protected String mClientName = "";// 客户姓名
	protected String mClientId = "";// 客户编号
	protected String mTradePwd = "";// 交易密码
	protected String mBranchNo = "";// 营业部代码
	protected String mLoginStr = "";// 登录返回字符串
	protected String mMainFundAccount = "";// 主资金账号
	/**
	 * Starts as "1" and is not reset by clearLoginData.
	 */
	protected String mAuthType = "1";// 授权类型
	protected String mAuthPwd = "";// 授权密码
	protected String mIdNo = "";// 证件号
	protected String mIdType = "";// 证件类型
	protected String mIdTypeName = "";// 证件类型名称
	/**
	 * Returned as the live list by getSecAccounts; the filter methods build new lists from it.
	 */
	protected List<SecAccountInfo> mLstSecAccounts = new ArrayList<SecAccountInfo>();// 股东代码list

	// 用户登录相关信息
	protected List<LoginAccountInfo> mLstLoginAccounts = new ArrayList<LoginAccountInfo>();// 记录固定的登录账户
	protected boolean mIsSaveAccount = true;// 保存账户

	protected LoginAccountInfo mCurrLoginAccount = null;// 当前登录的帐号

	/**
	 * Private, so subclasses can change it only through setLogin and logout.
	 */
	private boolean mIsLogined = false;

	/**
	 * 保存交易信息
	 */
	public abstract void save(Context app);

	/**
	 * 加载交易信息
	 */
	public abstract void load(Context app);

	public void setClientId(String clientId) {
		this.mClientId = clientId;
	}

	public String getClientId() {
		return mClientId;
	}

	public void setClientName(String clientName) {
		this.mClientName = clientName;
	}

	public String getClientName() {
		return mClientName;
	}

	public String getTradePwd() {
		return mTradePwd;
	}

	public void setTradePwd(String tradePwd) {
		this.mTradePwd = tradePwd;
	}

	public void setBranchNo(String branchNo) {
		mBranchNo = branchNo;
	}

	public String getBranchNo() {
		return mBranchNo;
	}

	/**
	 * 清除用户登录信息
	 */
	public void clearLoginData() {
		// Leaves client id, client name, login string, auth type, the current login account and
		// the login flag untouched. mIsSaveAccount goes back to its default of true.
		mTradePwd = "";
		mAuthPwd = "";
		mBranchNo = "";
		mMainFundAccount = "";
		mIdNo = "";
		mIdType = "";
		mIdTypeName = "";
		mIsSaveAccount = true;// 保存账户
		clearSecAccounts();
		clearLoginAccounts();
	}

	public void setLoginStr(String mLoginStr) {
		this.mLoginStr = mLoginStr;
	}

	public String getLoginStr() {
		return this.mLoginStr;
	}

	public void setMainFundAccount(String mainFundAccount) {
		mMainFundAccount = mainFundAccount;
	}

	public String getMainFundAccount() {
		return mMainFundAccount;
	}

	public String getAuthType() {
		return mAuthType;
	}

	public void setAuthType(String authType) {
		this.mAuthType = authType;
	}

	public String getAuthPwd() {
		return mAuthPwd;
	}

	public void setAuthPwd(String authPwd) {
		this.mAuthPwd = authPwd;
	}

	public void setIdNo(String idNo) {
		this.mIdNo = idNo;
	}

	public String getIdNo() {
		return mIdNo;
	}

	public void setIdType(String idType) {
		this.mIdType = idType;
	}

	public String getIdType() {
		return this.mIdType;
	}

	public void setIdTypeName(String idTypeName) {
		this.mIdTypeName = idTypeName;
	}

	public String getIdTypeName() {
		return this.mIdTypeName;
	}

	// 清除股东代码
	public void clearSecAccounts() {
		mLstSecAccounts.clear();
	}

	public void addSecAccount(SecAccountInfo sa) {
		// Null is ignored, so the list never holds null entries added through this method.
		if (sa != null) {
			mLstSecAccounts.add(sa);
		}
	}

	/**
	 * Returns the live list, so a caller's changes alter this object's state directly.
	 */
	public List<SecAccountInfo> getSecAccounts() {
		return mLstSecAccounts;
	}

	/**
	 * 获取纯股票股东代码
	 */
	public List<SecAccountInfo> getSecAccountsForStock() {
		List<SecAccountInfo> lSecAccount = new ArrayList<SecAccountInfo>();
		String marketCode;
		String accountType;
		for (int i = 0; i < mLstSecAccounts.size(); i++) {
			SecAccountInfo sa = mLstSecAccounts.get(i);

			// 过滤得到可以用来查询的股东代码
			marketCode = sa.getMarketCode();
			accountType = sa.getAccountType();
			// Example: market "1" with type "0" is kept; market "1" with type "9" goes only to the
			// credit list. Market "8" goes to HGT, market "9" to OTC, and market "4" with a type
			// other than "9" appears in none of the four lists.
			if (("0".equals(marketCode) || "1".equals(marketCode)
					|| "2".equals(marketCode) || "3".equals(marketCode)
					|| "5".equals(marketCode) || "6".equals(marketCode) || "7"
					.equals(marketCode))
					&& !accountType.equals("9")) {
				lSecAccount.add(sa);
			}
		}
		return lSecAccount;
	}

	/**
	 * 获取纯信用的股东代码
	 */
	public List<SecAccountInfo> getSecAccountsForCredit() {
		List<SecAccountInfo> lSecAccount = new ArrayList<SecAccountInfo>();
		String accountType;
		for (int i = 0; i < mLstSecAccounts.size(); i++) {
			SecAccountInfo sa = mLstSecAccounts.get(i);
			accountType = sa.getAccountType();
			// Only the account type decides here; the market code is ignored.
			if (accountType.equals("9")) {
				lSecAccount.add(sa);
			}
		}
		return lSecAccount;
	}

	// 获取沪港通的股东代码
	public List<SecAccountInfo> getSecAccountsForHGT() {
		List<SecAccountInfo> lSecAccount = new ArrayList<SecAccountInfo>();
		String marketCode;
		String accountType;
		for (int i = 0; i < mLstSecAccounts.size(); i++) {
			SecAccountInfo sa = mLstSecAccounts.get(i);

			// 过滤得到可以用来查询的股东代码
			marketCode = sa.getMarketCode();
			accountType = sa.getAccountType();
			// Market "8" only, excluding credit accounts of type "9".
			if ("8".equals(marketCode) && !accountType.equals("9")) {
				lSecAccount.add(sa);
			}
		}
		return lSecAccount;
	}

	// 获取OTC的股东代码
	public List<SecAccountInfo> getSecAccountsForOTC() {
		List<SecAccountInfo> lSecAccount = new ArrayList<SecAccountInfo>();
		String marketCode;
		String accountType;
		for (int i = 0; i < mLstSecAccounts.size(); i++) {
			SecAccountInfo sa = mLstSecAccounts.get(i);

			// 过滤得到可以用来查询的股东代码
			marketCode = sa.getMarketCode();
			accountType = sa.getAccountType();
			// Market "9" only, excluding credit accounts of type "9".
			if ("9".equals(marketCode) && !accountType.equals("9")) {
				lSecAccount.add(sa);
			}
		}
		return lSecAccount;
	}

	// 删除固定的登录账户
	public boolean delLoginAccount(LoginAccountInfo la) {
		// Returns the result of removing the first entry equal to la. It returns false when la is
		// null or when no entry matches.
		boolean isSuccess = false;
		if (la != null) {
			LoginAccountInfo temp = null;
			for (int i = 0; i < mLstLoginAccounts.size(); i++) {
				temp = mLstLoginAccounts.get(i);
				if (temp.equals(la)) {
					return mLstLoginAccounts.remove(temp);
				}
			}
		}
		return isSuccess;
	}

	// 增加固定的登录账户 同时更新登录账户
	public void addLoginAccount(LoginAccountInfo la) {
		// 过滤掉相同的账户
		if (la != null) {
			LoginAccountInfo temp = null;
			for (int i = 0; i < mLstLoginAccounts.size(); i++) {
				temp = mLstLoginAccounts.get(i);
				if (temp.equals(la)) {
					mLstLoginAccounts.remove(temp);
				}
			}
			// The new account always goes to the front, so re-adding an existing account makes it
			// the newest.
			mLstLoginAccounts.add(0, la);
		}
	}

	// 获取固定的登录账户集合
	public List<LoginAccountInfo> getLoginAccounts() {
		return mLstLoginAccounts;
	}

	/* 清除所有的登录账户 */
	public void clearLoginAccounts() {
		mLstLoginAccounts.clear();
	}

	/* 得到最后一个登录账号 */
	public LoginAccountInfo getLastLoginAccount() {
		// Returns null when no login account is saved.
		LoginAccountInfo lastLoginAccount = null;
		if (mLstLoginAccounts.size() > 0) {
			lastLoginAccount = mLstLoginAccounts.get(0);
		}
		return lastLoginAccount;
	}

	// 设置当前的登录账户
	public void setCurrLoginAccount(LoginAccountInfo la) {
		// Kept separately from the saved list; clearLoginData does not reset it.
		mCurrLoginAccount = la;
	}

	// 获取当前登录的账户
	public LoginAccountInfo getCurrLoginAccount() {
		return mCurrLoginAccount;
	}

	/**
	 * 是否保存为固定账号
	 */
	public boolean isSaveAccount() {
		return mIsSaveAccount;
	}

	public void setSaveAccount(boolean isSaveAccount) {
		mIsSaveAccount = isSaveAccount;
	}
	
	public void setLogin(boolean isLogined) {
		mIsLogined = isLogined;
	}
	
	public void logout() {
		mIsLogined = false;
	}
	
	/**
	 * 是否已经登录
	 */
	public boolean isLogined() {
		return mIsLogined;
	}
	
	/**
	 * 缓存键
	 */
	public final String KEY_LOGIN_ACCOUNTS = "key_login_accounts";
	public final String KEY_IS_SAVEACCOUNT = "key_is_saveaccount";
}
