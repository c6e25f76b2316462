/*
 * Does the same save and load as the LOGIN_TRADE class, but for the LOGIN_MARGIN account, in its
 * own db_userinfoformt store. Because the store is separate, key names such as client_name, shared
 * with the other account, never clash. The login-account list is kept as one JSON array string.
 */
package cn.ixrira.data;

import android.content.Context;

import com.gallenia.libs.db.GlobalDBHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class UserInfoForMT extends AbstractUserInfo
{
	private static UserInfoForMT mInstance = null;
	public static final String USERINFOFORMT_DBNAME = "db_userinfoformt";

	private UserInfoForMT()
	{
	}

	public static UserInfoForMT getInstance()
	{
		if (mInstance == null)
			mInstance = new UserInfoForMT();
		return mInstance;
	}

	@Override
	public void save(Context context)
	{
		GlobalDBHelper db = new GlobalDBHelper(context, USERINFOFORMT_DBNAME);
		db.setString("client_name", mClientName);
		db.setString("client_id", mClientId);
		db.setString("branch_no", mBranchNo);
		db.setString("main_fund_account", mMainFundAccount);
		db.setString("id_no", mIdNo);
		db.setString("id_type", mIdType);
		db.setString("id_type_name", mIdTypeName);
		db.setBoolean("key_is_saveaccount", mIsSaveAccount);
		int size = mLstLoginAccounts.size();
		// An empty list is saved as "", which load() reads back as an empty list.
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
		GlobalDBHelper db = new GlobalDBHelper(context, USERINFOFORMT_DBNAME);
		// The current field values serve as defaults, so keys absent from the store do not wipe
		// memory.
		mClientName = db.getString("client_name", mClientName);
		mClientId = db.getString("client_id", mClientId);
		mBranchNo = db.getString("branch_no", mBranchNo);
		mMainFundAccount = db.getString("main_fund_account", mMainFundAccount);
		mIdNo = db.getString("id_no", mIdNo);
		mIdType = db.getString("id_type", mIdType);
		mIdTypeName = db.getString("id_type_name", mIdTypeName);
		mIsSaveAccount = db.getBoolean("key_is_saveaccount", mIsSaveAccount);
		String strValue = db.getString("key_login_accounts", null);
		// Emptied before parsing, so a load replaces the list rather than adding to it.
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
					// A non-object element makes getJSONObject throw; the accounts parsed before
					// it are kept and the later ones are lost.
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
