/*
 * Saves and restores the inherited account fields of the LOGIN_TRADE account through
 * GlobalDBHelper, in the same db_userinfo store that UserInfo uses for its own keys. None of the
 * key names here match UserInfo's, so the two classes can write to that store without overwriting
 * each other. The login-account list is kept as one JSON array string.
 */
package cn.ixrira.data;

import android.content.Context;

import com.gallenia.libs.db.GlobalDBHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class UserInfoForCT extends AbstractUserInfo
{
	private static UserInfoForCT mInstance = null;
	public static final String USERINFOFORCT_DBNAME = "db_userinfo";

	private UserInfoForCT()
	{
	}

	public static UserInfoForCT getInstance()
	{
		if (mInstance == null)
			mInstance = new UserInfoForCT();
		return mInstance;
	}

	@Override
	public void save(Context context)
	{
		GlobalDBHelper db = new GlobalDBHelper(context, USERINFOFORCT_DBNAME);
		db.setString("client_name", mClientName);
		db.setString("client_id", mClientId);
		db.setString("branch_no", mBranchNo);
		db.setString("main_fund_account", mMainFundAccount);
		db.setString("id_no", mIdNo);
		db.setString("id_type", mIdType);
		db.setString("id_type_name", mIdTypeName);
		db.setBoolean("key_is_saveaccount", mIsSaveAccount);
		int size = mLstLoginAccounts.size();
		// An empty list is stored as "" rather than "[]", and load() treats "" as no accounts, so
		// the two sides agree.
		String strValue = "";
		if (size > 0)
		{
			LoginAccountInfo account;
			JSONArray jsArr = new JSONArray();
			for (int i = 0; i < size; i++)
			{
				account = mLstLoginAccounts.get(i);
				jsArr.put(account.toJson());
			}
			strValue = jsArr.toString();
		}
		db.setString("key_login_accounts", strValue);
	}

	@Override
	public void load(Context context)
	{
		GlobalDBHelper db = new GlobalDBHelper(context, USERINFOFORCT_DBNAME);
		// Defaults are the current field values, so missing keys leave memory unchanged.
		mClientName = db.getString("client_name", mClientName);
		mClientId = db.getString("client_id", mClientId);
		mBranchNo = db.getString("branch_no", mBranchNo);
		mMainFundAccount = db.getString("main_fund_account", mMainFundAccount);
		mIdNo = db.getString("id_no", mIdNo);
		mIdType = db.getString("id_type", mIdType);
		mIdTypeName = db.getString("id_type_name", mIdTypeName);
		mIsSaveAccount = db.getBoolean("key_is_saveaccount", mIsSaveAccount);
		// A null default lets a never-saved list be told apart, but both null and "" end with the
		// list emptied by the clear below.
		String strValue = db.getString("key_login_accounts", null);
		// Cleared before parsing so that repeated loads replace the entries instead of appending
		// duplicates.
		mLstLoginAccounts.clear();
		if (strValue != null && strValue.length() > 0)
		{
			try
			{
				JSONArray jsArr = new JSONArray(strValue);
				int size = jsArr.length();
				LoginAccountInfo account;
				for (int i = 0; i < size; i++)
				{
					account = new LoginAccountInfo();
					account.fromJson(jsArr.getJSONObject(i));
					mLstLoginAccounts.add(account);
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
}
