/*
 * Holds one trade login as public strings that default to empty. toJson and fromJson convert it to
 * and from a JSON object with the keys login_account, account_type, auth_type and auty_pwd. Two
 * instances are treated as the same login when account and account type match.
 */
package cn.ixrira.data;

import cn.ixrira.data.pkg.trade.TradeInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录的交易帐号信息
 */
public class LoginAccountInfo implements TradeInterface {
    /**
     * 登录账号
     */
    public String mAccount = "";
    /**
     * 账号类型
     */
    public String mAccountType = "";
    /**
     * 认证类型
     */
    public String mAuthType = "";
    /**
     * 用于认证的密码
     */
    public String mAuthPwd = "";

    public void setAccount(String account) {
        mAccount = account;
    }

    public String getAccount() {
        return mAccount;
    }

    public void setAccountType(String accountType) {
        mAccountType = accountType;
    }

    public String getAccountType() {
        return mAccountType;
    }

    public void setAuthType(String authType) {
        mAuthType = authType;
    }

    public String getAuthType() {
        return mAuthType;
    }

    public void setAuthPwd(String autyPwd) {
        mAuthPwd = autyPwd;
    }

    public String getAuthPwd() {
        return "";
    }

    /**
     * Ignores auth type and password. A null argument, or a null account or account type set
     * through a setter, throws NullPointerException.
     */
    public boolean equals(LoginAccountInfo accountInfo) {
        if (mAccount.equals(accountInfo.getAccount()) && mAccountType.equals(accountInfo.getAccountType())) {
            return true;
        }
        return false;
    }

    /**
     * 将登录账号信息转换成Json对象
     */
    public JSONObject toJson() {
        // org.json drops a key whose value is put as null, so a field set to null is left out of
        // the object.
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("login_account", mAccount);
            jsObj.put("account_type", mAccountType);
            jsObj.put("auth_type", mAuthType);
            jsObj.put("auty_pwd", mAuthPwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsObj;
    }

    /**
     * 将之前保存的登录账号信息转换成对象
     *
     * @param jsObj 保存的登录账号信息的Json对象
     */
    public void fromJson(JSONObject jsObj) {
        // login_account and account_type are required; if either is missing, the exception is only
        // printed. If only account_type is missing, the account has already been overwritten. The
        // two auth keys are optional and keep their previous values when absent.
        try {
            mAccount = jsObj.getString("login_account");
            mAccountType = jsObj.getString("account_type");
            if (jsObj.has("auth_type")) {
                mAuthType = jsObj.getString("auth_type");
            }
            if (jsObj.has("auty_pwd")) {
                mAuthPwd = jsObj.getString("auty_pwd");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
